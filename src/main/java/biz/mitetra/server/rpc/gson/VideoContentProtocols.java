/*
 * Records whether HLS is offered and, optionally, an HTTP entry with a size. getHTTPSize turns a
 * missing HTTP entry into -1.
 */
package biz.mitetra.server.rpc.gson;

public class VideoContentProtocols {
	public VideoContentProtocolHTTP http;
	public boolean hls;
	
	
	public VideoContentProtocols(int httpSize, boolean hls) {
		super();
		this.hls = hls;
		// Any size of -1 or lower leaves http null. For example, (0, true) keeps a size of 0,
		// while (-1, false) makes getHTTPSize return -1.
		if(httpSize > -1){
			http = new VideoContentProtocolHTTP();
			http.size = httpSize;
		}
	}


	@Override
	public String toString() {
		return "VideoContentProtocols [http=" + http + ", hls=" + hls + "]";
	}

	
	@SuppressWarnings("unused")
	class VideoContentProtocolHTTP{
		public long size;

		@Override
		public String toString() {
			return "VideoContentProtocolHTTP [size=" + size + "]";
		}
	}
	
	
	public long getHTTPSize(){
		return http != null ? http.size : -1;
	}
}
