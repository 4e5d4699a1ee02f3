/*
 * A three-part version number (major.minor.revision) that can be parsed from dotted text, printed
 * as "a.b.c", compared field by field and serialized through custom stream methods. Equality,
 * hashing and ordering all use the same three ints.
 */
package br.com.galvidor.shelf.extra.utils;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.regex.Pattern;

public class Version implements Serializable, Comparable<Version> {
	private static final long serialVersionUID = 1L;
	private static final Pattern _versionParsePattern = Pattern
			.compile("\\.");

	private int _major;
	private int _minor;
	private int _revision;

	public Version() {
		this(0, 0, 0);
	}

	public Version(int major, int minor) {
		this(major, minor, 0);
	}

	public Version(int major, int minor, int revision) {
		_major = major;
		_minor = minor;
		_revision = revision;
	}

	@Override
	public boolean equals(Object rhs) {

		boolean result = true;

		if (rhs instanceof Version) {
			Version version = (Version) rhs;

			if (version == this) {
				result = true;
			} else if (_major != version._major || _minor != version._minor
					|| _revision != version._revision) {

				result = false;
			}
		} else {

			result = false;
		}

		return result;
	}

	@Override
	public int hashCode() {
		// Example: 1.2.3 hashes to (1*37+2)*37+3 = 1446.
		int result = _major;
		result = result * 37 + _minor;
		result = result * 37 + _revision;
		return result;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		return String.format("%d.%d.%d", _major, _minor, _revision);
	}

	/**
	 * Parts past the third are ignored. The first non-numeric part stops parsing, so it and later
	 * fields stay 0: "2.x.5" gives 2.0.0 and "1.4" gives 1.4.0. Null input throws from split.
	 */
	public static Version fromString(String version) {
		Version result = new Version();
		String[] numbers = _versionParsePattern.split(version);
		try {
			if (numbers.length > 0) {
				result._major = Integer.parseInt(numbers[0]);

				if (numbers.length > 1) {
					result._minor = Integer.parseInt(numbers[1]);

					if (numbers.length > 2) {
						result._revision = Integer.parseInt(numbers[2]);
					}
				}
			}
		} catch (NumberFormatException nfe) {
			// ignore.
		}
		return result;
	}

	@Override
	public int compareTo(Version rhs) {
		int result;
		// Only the sign of the difference matters. For example, 1.2.0 against 1.10.0 gives 2-10 =
		// -8, so 1.2 sorts before 1.10.
		if (_major != rhs._major) {
			result = _major - rhs._major;
		} else if (_minor != rhs._minor) {
			result = _minor - rhs._minor;
		} else {
			result = _revision - rhs._revision;
		}
		return result;
	}

	/**
	 * Writes a long header before the three ints, and readObject must read them back in this same
	 * order.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		stream.writeLong(serialVersionUID);

		stream.writeInt(_major);
		stream.writeInt(_minor);
		stream.writeInt(_revision);
	}

	private void readObject(ObjectInputStream stream) throws IOException,
			ClassNotFoundException {
		stream.readLong(); // serialVersionUID.
		_major = stream.readInt();
		_minor = stream.readInt();
		_revision = stream.readInt();
	}
}
