import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

/** The text bank parser under the menus, help and credits: little-endian counts, modified UTF-8. */
public class TextBankTest {

	@Test
	public void parsesBanksAsTheGameWritesThem() throws Exception {
		Method parse = GameEngine.class.getDeclaredMethod("parseText", int.class, byte[].class);
		parse.setAccessible(true);
		Field table = GameEngine.class.getDeclaredField("textTable");
		table.setAccessible(true);
		char[] longText = new char[300];
		Arrays.fill(longText, 'a');
		String[] texts = {"Sound: On", "", "\u00e9^\u0000b", new String(longText)};
		ByteArrayOutputStream bank = new ByteArrayOutputStream();
		ByteArrayOutputStream strings = new ByteArrayOutputStream();
		bank.write(new byte[] {(byte) texts.length, 0, 0, 0});
		for (String text : texts) {
			byte[] utf = modifiedUtf8(text);
			bank.write(new byte[] {(byte) utf.length, (byte) (utf.length >> 8)});
			strings.write(utf);
		}
		bank.write(strings.toByteArray());
		parse.invoke(null, 9, bank.toByteArray());
		assertArrayEquals(texts, ((String[][]) table.get(null))[9]);

		// The shipped pack /10: entry 0 (after its tag byte) is bank 0 with the 102 UI strings.
		ByteBuffer pack = ByteBuffer.wrap(Files.readAllBytes(Paths.get("src/main/resources/10"))).order(ByteOrder.LITTLE_ENDIAN);
		parse.invoke(null, 0, Arrays.copyOfRange(pack.array(), pack.getInt(6) + 1, pack.getInt(10)));
		String[] ui = ((String[][]) table.get(null))[0];
		assertEquals(102, ui.length);
		assertTrue(ui[25] + ui[91], ui[25].length() > 0 && ui[91].length() > 0);
	}

	static byte[] modifiedUtf8(String text) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new DataOutputStream(out).writeUTF(text);
		return Arrays.copyOfRange(out.toByteArray(), 2, out.size());
	}
}
