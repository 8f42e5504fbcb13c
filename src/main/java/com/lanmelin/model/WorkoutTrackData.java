/*
 * Mutable holder for one workout's match against a track: lap, id, percentage matched and time,
 * plus server and track ids. The four-argument constructor fills the first four fields and leaves
 * serverId and trackId at 0.
 */
package com.lanmelin.model;

public class WorkoutTrackData
{

	private int lap;

	private long id;

	private int percentMatching;

	private long time;

	private long serverId;

	private long trackId;

	public long getServerId()
	{
		return serverId;
	}

	public void setServerId(long serverId)
	{
		this.serverId = serverId;
	}

	public void setTrackId(long trackId)
	{
		this.trackId = trackId;
	}

	public long getTrackId()
	{
		return trackId;
	}

	public WorkoutTrackData()
	{
	}

	public WorkoutTrackData(int lap, long id, int percentMatching, long time)
	{
		this.lap = lap;
		this.id = id;
		this.percentMatching = percentMatching;
		this.time = time;
	}

	/**
	 * Sets only the id; all other fields keep their zero defaults.
	 */
	public WorkoutTrackData(int id)
	{
		this.id = id;
	}

	public int getLap()
	{
		return lap;
	}

	public void setLap(int lap)
	{
		this.lap = lap;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public int getPercentMatching()
	{
		return percentMatching;
	}

	public void setPercentMatching(int percentMatching)
	{
		this.percentMatching = percentMatching;
	}

	public long getTime()
	{
		return time;
	}

	public void setTime(long time)
	{
		this.time = time;
	}
}
