// Stands in for the media server (a host program that is not rebuilt here): only what the plug-in calls.
package com.lanteza.wms.parsers.atom;

/**
 * An MP4 box. A container box (moof, traf and the like) holds child boxes; any other holds its
 * payload, which for a uuid box begins with the 16-byte id.
 */
public interface IAtom
{
	/**
	 * The first child box of that type, or null.
	 */
	public IAtom getAtom(String type);

	/**
	 * The first child uuid box (type "uuid") with that 16-byte id, or null.
	 */
	public IAtom getAtom(String type, byte[] uuid);

	/**
	 * Removes the child boxes of that type and id.
	 */
	public void removeAtom(String type, byte[] uuid);

	/**
	 * Sets the payload: everything after the box's size and type.
	 */
	public void setData(byte[] data);
}
