/*
 * Writes two bank files beside the compiled classes and starts the emulator. It then calls the
 * game's private pack methods through reflection to open the base name, read entries out of order
 * and close it. Each read must equal the stored payload.
 */
import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.junit.Test;

/** The pack reader across banks: "/name" holds entries 0-2 after its header, "/name.1" entries 3-4. */
public class PackReaderTest {

	static final byte[][] ENTRIES = { { 10, 11 }, {}, { 12, 13, 14 }, { 20 }, { 21, 22, 23, 24 } };

	/** Offsets (u32, absolute in their own file), then each entry as a tag byte plus its payload. */
	static byte[] bank(int first, int last, ByteArrayOutputStream header) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Offsets skip the header and one u32 per entry plus an end offset; bank(0, 3) with the
		// 8-byte header gives 8 + 16 = 24, so entries sit at 24, 27, 28 and the end at 32.
		int offset = header.size() + 4 * (last - first + 1);
		for (int e = first; e <= last; e++) {
			le(header, offset, 4);
			offset += e < last ? 1 + ENTRIES[e].length : 0;
		}
		// Only entries before last are written, so the last slot holds just the end offset.
		for (int e = first; e < last; e++) {
			out.write(99);
			out.write(ENTRIES[e], 0, ENTRIES[e].length);
		}
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.write(header.toByteArray(), 0, header.size());
		all.write(out.toByteArray(), 0, out.size());
		return all.toByteArray();
	}

	static void le(ByteArrayOutputStream out, int value, int bytes) {
		for (int i = 0; i < bytes; i++) {
			out.write(value >> 8 * i);
		}
	}

	@Test
	public void readsEntriesInEitherBankInAnyOrder() throws Exception {
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		le(header, 5, 2);
		le(header, 2, 2);
		le(header, 0, 2);
		le(header, 3, 2);
		// The emulator finds a MIDlet's resources beside its classes.
		File base = new File("target/classes/banked"), next = new File("target/classes/banked.1");
		base.deleteOnExit();
		next.deleteOnExit();
		try (FileOutputStream a = new FileOutputStream(base); FileOutputStream b = new FileOutputStream(next)) {
			a.write(bank(0, 3, header));
			// A fresh header makes this bank's offsets start at 12: entry 3 at 12, entry 4 at 14,
			// end at 19.
			b.write(bank(3, 5, new ByteArrayOutputStream()));
		}
		Emu.start("memory");
		Emu.until("screenState", 23, 40000); // the sound prompt reads no packs
		Method open = Emu.game("GameEngine").getDeclaredMethod("openResource", String.class);
		Method read = Emu.game("GameEngine").getDeclaredMethod("readEntry", int.class);
		Method close = Emu.game("GameEngine").getDeclaredMethod("closeResource");
		open.setAccessible(true);
		read.setAccessible(true);
		close.setAccessible(true);
		open.invoke(null, "/banked");
		// The reads jump between banks, repeat entries 2 and 4 and include the empty entry 1.
		for (int e : new int[] { 2, 4, 3, 0, 1, 4, 2 }) {
			assertArrayEquals("entry " + e, ENTRIES[e], (byte[]) read.invoke(null, e));
		}
		close.invoke(null);
	}
}
