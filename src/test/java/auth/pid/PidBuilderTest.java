/*
 * Tests PidBuilder.createPid, which turns Demographics, biometric arrays and strings into a Pid
 * protobuf message. Strings such as language, gender and date of birth become enums and numbers.
 * Blank or unrecognised values leave fields or whole blocks out. FMR and FIR entries are
 * interleaved pair by pair, with the face record last. A non-numeric age stops the build with a
 * RuntimeException.
 */
package auth.pid;

import static org.junit.Assert.*;

import com.renratra.protobuf.Auth.Bio;
import com.renratra.protobuf.Auth.BioType;
import com.renratra.protobuf.Auth.Pi;
import com.renratra.protobuf.Auth.Pid;
import com.renratra.protobuf.Auth.Position;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Robolectric because PidBuilder logs through android.util.Log.
@RunWith(RobolectricTestRunner.class)
public class PidBuilderTest {

	/**
	 * Two templates of different lengths, three bytes and two bytes, so the content of each Bio
	 * can be told apart.
	 */
	private static final byte[][] FMR = {{1, 2, 3}, {4, 5}};

	@Test
	public void createPidFromDemographicsAndTwoFingers() throws Exception {
		Demographics demo = new Demographics();
		demo.setLanguage("07");
		demo.setName("Asha");
		demo.setGender("female");
		demo.setDob("1990-05-12");
		demo.setDobType("v");
		demo.setAge("");
		demo.setMsPi(Demographics.MatchStrategy.P);
		demo.setMvPi(90);
		demo.setOtp("123456");
		// Serialising and parsing again checks the message as it would travel, not only the
		// builder's in-memory object.
		Pid pid = Pid.parseFrom(PidBuilder.createPid(demo, "wadh", "dih", FMR, null,
				new String[]{"bs1\n", "bs2"}, null, "2026-12-16T05:30:00",
				new String[]{"LEFT_INDEX", "RIGHT_THUMB"}, null, null, 0).toByteArray());

		assertEquals("2026-12-16T05:30:00", pid.getTs());
		assertEquals("2.0", pid.getVer());
		assertEquals("wadh", pid.getWadh());
		// The language string "07" is expected to land as enum number 7.
		assertEquals(7, pid.getDemo().getLang().getNumber());
		Pi pi = pid.getDemo().getPi();
		assertEquals("Asha", pi.getName());
		assertEquals(Pi.Gender.F, pi.getGender());
		assertEquals(Pi.Dobt.V, pi.getDobt());
		assertEquals(1990, pi.getDob().getYear());
		assertEquals(5, pi.getDob().getMonth());
		assertEquals(12, pi.getDob().getDay());
		// An empty age string leaves the age field unset rather than set to zero.
		assertFalse(pi.hasAge());
		assertEquals(90, pi.getMv());
		assertFalse(pid.getDemo().hasPa() || pid.getDemo().hasPfa());
		assertEquals("123456", pid.getPv().getOtp());
		assertFalse(pid.getPv().hasPin());
		assertEquals("dih", pid.getBios().getDih());
		assertEquals(2, pid.getBios().getBioCount());
		Bio first = pid.getBios().getBio(0);
		assertEquals(BioType.FMR, first.getType());
		assertEquals(Position.LEFT_INDEX, first.getPosh());
		assertArrayEquals(FMR[0], first.getContent().toByteArray());
		// The trailing newline of "bs1\n" is expected to be stripped.
		assertEquals("bs1", first.getBs());
		assertEquals(Position.RIGHT_THUMB, pid.getBios().getBio(1).getPosh());
	}

	@Test
	public void fmrFirPairsThenFaceLast() {
		// Demo is null and wadh is empty. Two FMR and two FIR templates come with their bs
		// strings, one position string per pair, a one-byte face with its bs, and a final int of
		// 2.
		Pid pid = PidBuilder.createPid(null, "", "dih", FMR, new byte[][]{{9}, {8}},
				new String[]{"a", "b"}, new String[]{"c", "d"}, "ts",
				new String[]{"LEFT_IRIS", "nonsense"}, new byte[]{7}, "face\n", 2);
		assertFalse(pid.hasDemo() || pid.hasPv());
		// Five records in the order FMR 0, FIR 0, FMR 1, FIR 1, then the face, so index 1 is the
		// first FIR and index 4 is the face.
		assertEquals(5, pid.getBios().getBioCount());
		Bio fir = pid.getBios().getBio(1);
		assertEquals(BioType.FIR, fir.getType());
		// The FIR of pair 0 takes that pair's position string "LEFT_IRIS". The unrecognised
		// "nonsense" of pair 1 becomes UNKNOWN for FMR 1 at index 2.
		assertEquals(Position.LEFT_IRIS, fir.getPosh());
		assertEquals("c", fir.getBs());
		assertEquals(9, fir.getContent().byteAt(0));
		assertEquals(Position.UNKNOWN, pid.getBios().getBio(2).getPosh());
		Bio face = pid.getBios().getBio(4);
		assertEquals(BioType.FID, face.getType());
		assertEquals(Position.FACE, face.getPosh());
		// As with the FMR bs, the trailing newline of "face\n" is dropped.
		assertEquals("face", face.getBs());
	}

	@Test
	public void demoBlocksOnlyWhenFilled() {
		Demographics demo = new Demographics();
		demo.setLanguage("06");
		demo.setGender("Select gender");
		// Only a language and the gender text "Select gender" are set, and neither produces a Demo
		// block. With null dih and null arrays, no Bios block appears either.
		Pid pid = PidBuilder.createPid(demo, "", null, null, null, null, null, "ts", null, null, null, 0);
		assertFalse(pid.hasDemo() || pid.hasPv() || pid.hasBios());

		demo.setStreet("MG Road");
		demo.setMsPa(Demographics.MatchStrategy.S);
		demo.setLav("x");
		demo.setAuthValue("addr");
		// An empty OTP still produces a Pv block with an otp field, unlike the first call in this
		// test, where the OTP was never set.
		demo.setOtp("");
		pid = PidBuilder.createPid(demo, "", null, null, null, null, null, "ts", null, null, null, 0);
		assertFalse(pid.getDemo().hasPi());
		assertEquals("MG Road", pid.getDemo().getPa().getStreet());
		// Although setMsPa was called, the Pa block carries no ms field.
		assertFalse(pid.getDemo().getPa().hasMs());
		assertEquals("addr", pid.getDemo().getPfa().getAv());
		assertTrue(pid.getPv().hasOtp());
	}

	@Test
	public void emptyLanguageAndDobAreLeftOut() {
		Demographics demo = new Demographics();
		// An empty language and an empty date of birth are skipped instead of parsed.
		demo.setLanguage("");
		demo.setName("Asha");
		demo.setDob("");
		Pid pid = PidBuilder.createPid(demo, "", null, null, null, null, null, "ts", null, null, null, 0);
		assertFalse(pid.getDemo().hasLang());
		assertEquals("Asha", pid.getDemo().getPi().getName());
		assertFalse(pid.getDemo().getPi().hasDob());
	}

	/**
	 * "ten" cannot be read as a number, and that failure leaves createPid as a RuntimeException.
	 */
	@Test(expected = RuntimeException.class)
	public void nonNumericAgeAborts() {
		Demographics demo = new Demographics();
		demo.setAge("ten");
		PidBuilder.createPid(demo, "", null, null, null, null, null, "ts", null, null, null, 0);
	}
}
