/*
 * Describes one video: duration, version and the protocols it is offered over. The constructor
 * stores all three as given, including a null protocols.
 */
package biz.mitetra.server.rpc.gson;

public class VideoContentEntry {
	public int duration;
	public int version;
	public VideoContentProtocols protocols;
	
	
	public VideoContentEntry(int duration, int version, VideoContentProtocols protocols) {
		super();
		this.duration = duration;
		this.version = version;
		this.protocols = protocols;
	}


	@Override
    public String toString() {
		return "VideoContentEntry [duration=" + duration + ", version=" + version + ", protocols=" + protocols + "]";
	}

}
