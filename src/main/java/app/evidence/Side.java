/*
 * The two capture sides; each name goes into frame file names and into the side field of frame
 * metadata.
 */
package app.evidence;

public enum Side {
    HOST, USER;
}
