/*
 * Holds one analytics event, made of a name, three optional string slots, an optional extra map, a
 * session number and a creation time, and converts it to and from a flat binary form. write and
 * read handle the fields in the same fixed order, and Java serialization goes through them, so
 * both paths share one format. readEvent builds an entry from a stream through the empty
 * constructor, skipping the checks the full constructor makes.
 */
package com.bradero.analytics.implementation;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Event info for analytics
 */
public class EventEntry implements Serializable
{
	private final static long serialVersionUID = 1506669031573377037L;


	private String name;
	private String se1;
	private String se2;
	private String se3;
	private long sessionNumber;
	private Map<String, Object> ext;
	private long timestamp;


	protected EventEntry()
	{
	}

	protected EventEntry(String name)
	{
		this(name, null, null, null, null);
	}

	/**
	 * Session number 1 is used as the default because it is the lowest value the checks accept.
	 */
	protected EventEntry(String name, String se1, String se2, String se3, Map<String, Object> ext)
	{
		this(name, se1, se2, se3, ext, 1);
	}

	public EventEntry(String name, String se1, String se2, String se3, Map<String, Object> ext, long sessionNumber)
	{
		// The timestamp is the creation time in milliseconds; getAge measures from it.
		this(name, se1, se2, se3, ext, sessionNumber, System.currentTimeMillis());
	}

	//region Serialization
	private EventEntry(String name, String se1, String se2, String se3, Map<String, Object> ext, long sessionNumber, long timestamp)
	{
		Objects.requireNonNull(name, "'name' is null");
		// Zero or negative session numbers are rejected, for example 0 from a session number that
		// was never assigned.
		if (sessionNumber < 1)
			throw new IllegalArgumentException("Session number is invalid: " + sessionNumber);

		this.name = name;
		this.se1 = se1;
		this.se2 = se2;
		this.se3 = se3;
		this.sessionNumber = sessionNumber;
		this.ext = ext;
		this.timestamp = timestamp;
	}

	private void writeObject(ObjectOutputStream out) throws IOException
	{
		write(out);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		read(in);
	}

	/**
	 * Layout: name as plain UTF, so it must not be null; then se1 to se3 as flag plus text;
	 * session number; map; timestamp. read must consume the fields in exactly this order.
	 */
	public void write(DataOutput out) throws IOException
	{
		out.writeUTF(name);
		writeString(out, se1);
		writeString(out, se2);
		writeString(out, se3);
		out.writeLong(sessionNumber);
		writeMap(out, ext);
		out.writeLong(timestamp);
	}

	/**
	 * Fields are overwritten straight from the stream, without the name and session-number checks
	 * the constructor makes.
	 */
	public void read(DataInput in) throws IOException
	{
		name = in.readUTF();
		se1 = readString(in);
		se2 = readString(in);
		se3 = readString(in);
		sessionNumber = in.readLong();
		ext = readMap(in);
		timestamp = in.readLong();
	}

	public static EventEntry readEvent(DataInput in) throws IOException
	{
		final EventEntry e = new EventEntry();
		e.read(in);
		return e;
	}

	private static void writeString(DataOutput out, String s) throws IOException
	{
		boolean valid = s != null;
		// A leading boolean marks presence, so a null string survives the round trip.
		out.writeBoolean(valid);
		if (valid)
		{
			out.writeUTF(s);
		}
	}

	private static void writeMap(DataOutput out, Map<String, Object> m) throws IOException
	{
		boolean valid = m != null;
		out.writeBoolean(valid);

		if (valid)
		{
			// The entry count is stored in 16 bits.
			out.writeShort(m.size());

			for (Map.Entry<String, Object> entry : m.entrySet())
			{
				Object value = entry.getValue();
				out.writeUTF(entry.getKey());
				// Values are stored as text, so after read every value is a String or null; for
				// example, a Float 2.5 duration comes back as "2.5".
				writeString(out, value != null? value.toString() : null);
			}
		}
	}

	private static String readString(DataInput in) throws IOException
	{
		return in.readBoolean()? in.readUTF() : null;
	}

	private static Map<String, Object> readMap(DataInput in) throws IOException
	{
		if (in.readBoolean())
		{
			int len = in.readShort();
			Map<String, Object> res = new HashMap<>();

			for (int i = 0; i < len; i++)
			{
				res.put(in.readUTF(), readString(in));
			}

			return res;
		}
		else
		{
			return null;
		}
	}
	//endregion

	public String getName()
	{
		return name;
	}

	public String getSe1()
	{
		return se1;
	}

	public String getSe2()
	{
		return se2;
	}

	public String getSe3()
	{
		return se3;
	}

	public Map<String, Object> getExt()
	{
		return ext;
	}

	public long getSessionNumber()
	{
		return sessionNumber;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public long getAge()
	{
		// Milliseconds since creation, based on the current clock.
		return System.currentTimeMillis() - timestamp;
	}
}
