import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules play rests on, in stage 1 with the frame loop held (paused, as when hidden): the script
 * interpreter's opcodes through the real parseScripts, startScript and runScripts, and the event
 * and checkpoint queue through updateEvents and a retry (startLevel(true)).
 */
public class ScriptRulesTest {

	@BeforeClass
	public static void holdStageOne() throws Throwable {
		Emu.playFirstStage();
		Emu.set("paused", true);
		Thread.sleep(300);
	}

	static Object call(String cls, String name, Object... args) throws Throwable {
		for (Method m : Emu.game(cls).getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				// A method handle, not Method.invoke: after 15 calls invoke would make an accessor
				// class, which the MIDlet's class loader cannot load.
				return MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** One script: {id, kind, actor id or -1}, then per key: time, then each op as its code and shorts. */
	static byte[] script(int[] head, int[][]... keys) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(1);
		s16(b, head[0]);
		b.write(1);
		s16(b, 0);
		b.write(head[1]);
		b.write(0);
		if (head[1] == 2) {
			s16(b, head[2]);
		}
		s16(b, keys.length);
		for (int[][] key : keys) {
			s16(b, key[0][0]);
			b.write(key.length - 1);
			for (int i = 1; i < key.length; i++) {
				b.write(key[i][0]);
				for (int j = 1; j < key[i].length; j++) {
					if (key[i][0] == 23 || key[i][0] == 24) {
						b.write(key[i][j]); // flag ops take four bytes
					} else {
						s16(b, key[i][j]);
					}
				}
			}
		}
		return b.toByteArray();
	}

	static void s16(ByteArrayOutputStream b, int v) {
		b.write(v & 255);
		b.write(v >> 8 & 255);
	}

	static void start(byte[] data, int id) throws Throwable {
		call("GameEngine", "parseScripts", (Object) data);
		call("GameEngine", "startScript", call("GameEngine", "findScript", id));
		Emu.set("screenState", 8);
	}

	static void frames(int n) throws Throwable {
		for (int i = 0; i < n; i++) {
			call("GameEngine", "runScripts");
		}
	}

	static int field(Object actor, String name) throws Throwable {
		return (Integer) Emu.of(actor, name);
	}

	@Test
	public void cameraGlidesLinearlyIsClampedAndEventThreeOpensTheResults() throws Throwable {
		Emu.set("cameraX", 0);
		Emu.set("cameraY", 5);
		byte[] data = script(new int[] { 7, 1 }, new int[][] { { 4 }, { 11, 100, 5 } },
				new int[][] { { 5 }, { 12, 1000, 70 } }, new int[][] { { 6 }, { 38, 3, 0 } });
		start(data, 7);
		frames(1);
		assertEquals(20, Emu.get("cameraX")); // a fifth of the way in frame 0 of 0..4
		frames(4);
		assertEquals(100, Emu.get("cameraX"));
		// Code 12 centres the view on the point; the world's right edge and bottom clamp it.
		frames(1);
		assertEquals((Integer) Emu.get("worldWidth") - 128, Emu.get("cameraX"));
		assertEquals(5, Emu.get("cameraY"));
		assertEquals(8, Emu.get("screenState"));
		frames(1);
		assertEquals(15, Emu.get("screenState"));
		assertEquals(-2, ((short[]) Emu.get("scriptTimers"))[0]); // finished
	}

	@Test
	public void actorTrackSetsStateFlagsAndMovesAndTargetedEventsWaitForTheirTarget() throws Throwable {
		Object enemy = Array.get(Emu.get("actors"), 2);
		enemy.getClass().getField("actorId").set(enemy, 77);
		int x = field(enemy, "posX");
		int y = field(enemy, "posY");
		byte[] data = script(new int[] { 8, 2, 77 }, new int[][] { { 0 }, { 22, 5 } },
				new int[][] { { 1 }, { 23, 1, 0, 1, 0 } }, new int[][] { { 2 }, { 24, 0, 0, 1, 0 } },
				new int[][] { { 4 }, { 21, -1, y - 20 } }, new int[][] { { 5 }, { 35, 77, 3, 0 } },
				new int[][] { { 6 }, { 35, 999, 3, 0 } });
		start(data, 8);
		frames(1);
		assertEquals(5, field(enemy, "state"));
		frames(1);
		assertEquals(Boolean.TRUE, Emu.of(enemy, "facingLeft")); // flag bits from the upper two bytes
		frames(1);
		assertEquals(Boolean.FALSE, Emu.of(enemy, "facingLeft"));
		frames(3);
		assertEquals(x, field(enemy, "posX")); // x -1 keeps the actor's x
		assertEquals(y - 20, field(enemy, "posY"));
		assertEquals(8, Emu.get("screenState")); // its target exists: no event
		frames(1);
		assertEquals(15, Emu.get("screenState")); // no actor 999: the event fires
	}

	@Test
	public void dialogModesAndTheQueuedFollowUp() throws Throwable {
		byte[] one = script(new int[] { 20, 1 }, new int[][] { { 0 }, { 101, 21 } });
		byte[] two = script(new int[] { 21, 1 }, new int[][] { { 0 }, { 105, 1, 0, 1 } },
				new int[][] { { 1 }, { 105, 2, 0, 1 } }, new int[][] { { 2 }, { 105, -5, -1, 0 } },
				new int[][] { { 3 }, { 105, 3, 2, 3 } });
		byte[] both = new byte[one.length + two.length - 1];
		System.arraycopy(one, 0, both, 0, one.length);
		System.arraycopy(two, 1, both, one.length, two.length - 1);
		both[0] = 2;
		// Script 20 queues 21, which starts when 20 ends: its title cards (bank 3) open at once.
		start(both, 20);
		frames(1);
		assertEquals(21, Emu.get("screenState"));
		assertEquals(8, Emu.get("dialogMode"));
		assertEquals("Stage 1", ((String[]) Emu.get("dialogLines"))[0]);
		assertEquals("Green Gate", ((String[]) Emu.get("dialogLines"))[1]);
		frames(1);
		assertEquals(2, Emu.get("dialogMode")); // speaker lines of the stage's bank, digit cut off
		assertEquals(2, Emu.get("dialogCount"));
		assertEquals("Quiet today. Too quiet.", ((String[]) Emu.get("dialogLines"))[0]);
		assertEquals(1, ((int[]) Emu.get("dialogKinds"))[0]);
		frames(1);
		assertEquals(-5, Emu.get("dialogMode")); // waits for FIRE/5
		assertEquals(21, Emu.get("screenState"));
		Emu.set("skipScripts", true); // skipping: mode 3 goes straight to the results
		call("GameEngine", "runScripts");
		assertEquals(15, Emu.get("screenState"));
		assertEquals(-5, Emu.get("dialogMode"));
		call("GameEngine", "resetScripts");
		Emu.set("skipScripts", false);
	}

	@Test
	public void aKeyWaitDialogWaitsItsEightSeconds() throws Throwable {
		start(script(new int[] { 22, 1 }, new int[][] { { 0 }, { 105, -5, -1, 0 } }), 22);
		frames(1);
		assertEquals(-5, Emu.get("dialogMode"));
		Emu.set("paused", false); // the player waits three seconds without a key
		Thread.sleep(3000);
		Emu.set("paused", true);
		Thread.sleep(300);
		assertEquals(21, Emu.get("screenState"));
		assertTrue(field(Emu.get("player"), "health") > 0);
		Emu.set("idleStartTime", 0L);
		call("GameEngine", "resetScripts");
	}

	@Test
	public void gemsCountOnceAndACheckpointRestoresOnRetry() throws Throwable {
		short[] q = (short[]) Emu.get("Actor.eventQueue");
		int count = (Integer) Emu.get("Actor.eventCount");
		int gem = 0, later = 1, flag = 0;
		while (q[8 * flag] != 33) {
			flag++;
		}
		Object hero = Emu.get("player");
		int[] stats = (int[]) Emu.get("statCounters");
		int items = stats[3];
		touch(hero, q[8 * gem + 2] + 5, q[8 * gem + 3] + 12);
		assertEquals(1, q[8 * gem + 1]); // touched: the sound plays
		assertEquals(items, stats[3]);
		touch(hero, q[8 * gem + 2] + 5, q[8 * gem + 3] + 12);
		assertEquals(-1, q[8 * gem + 1]); // counted and retired
		assertEquals(items + 1, stats[3]);
		touch(hero, q[8 * gem + 2] + 5, q[8 * gem + 3] + 12);
		assertEquals(items + 1, stats[3]);
		int fx = q[8 * flag + 2], fy = q[8 * flag + 3];
		touch(hero, fx, fy);
		byte[] saved = (byte[]) Emu.get("Actor.checkpointData");
		assertEquals(1, saved[0]);
		assertEquals(fx, (saved[2] & 255) + (saved[3] << 8));
		assertEquals(fx, Emu.get("checkpointX"));
		assertEquals(-1, q[8 * flag + 1]);
		touch(hero, q[8 * later + 2] + 5, q[8 * later + 3] + 12);
		touch(hero, q[8 * later + 2] + 5, q[8 * later + 3] + 12);
		assertEquals(items + 2, ((int[]) Emu.get("statCounters"))[3]);
		// Retry: the events come back in the same slots with their statuses at the checkpoint.
		call("GameEngine", "startLevel", true);
		q = (short[]) Emu.get("Actor.eventQueue");
		assertEquals(count, Emu.get("Actor.eventCount"));
		assertEquals(-1, q[8 * gem + 1]);
		assertEquals(0, q[8 * later + 1]);
		assertEquals(-1, q[8 * flag + 1]);
		assertEquals(fx, Emu.of(Emu.get("player"), "posX"));
		assertEquals(items + 1, ((int[]) Emu.get("statCounters"))[3]);
		assertEquals(1, ((int[]) Emu.get("statCounters"))[1]); // one retry
	}

	/** The hero's body box around (x, y), the camera on it, and one update of the event queue. */
	static void touch(Object hero, int x, int y) throws Throwable {
		int[] box = (int[]) Emu.of(hero, "bodyBox");
		box[0] = x - 6;
		box[1] = y - 12;
		box[2] = x + 6;
		box[3] = y + 12;
		Emu.set("cameraX", x - 64);
		call("Actor", "updateEvents");
	}
}
