// Stand-in for the spot-ad SDK's missing class (com.cymero.spotad): the string decoder; it returns its input undecoded.
package com.cymero.spotad;

import java.io.IOException;

final class Codec {
	static byte[] decode(String s) throws IOException {
		return s.getBytes();
	}
}
