package org.red5.server.api.stream.support;

/**
 * Stand-in for the RTMP media server's bandwidth settings of a connection (the host program is not
 * part of this project): overall bandwidth, burst and maximum burst, in bytes.
 */
public class SimpleBandwidthConfigure {
	private long overallBandwidth;
	private long burst;
	private long maxBurst;

	public void setOverallBandwidth(long overallBandwidth) {
		this.overallBandwidth = overallBandwidth;
	}

	public void setBurst(long burst) {
		this.burst = burst;
	}

	public void setMaxBurst(long maxBurst) {
		this.maxBurst = maxBurst;
	}

	@Override
	public String toString() {
		return "overall " + overallBandwidth + ", burst " + burst + ", max burst " + maxBurst;
	}
}
