/*
 * Checks two static helpers of HomeActivity and one of ControlPanelActivitygyroscope. answer
 * computes the expected response to a 16-hex-digit challenge inside the test, so verify is tested
 * against an independent result. The hex tests cover both letter cases, signed bytes and empty or
 * null input.
 */
package cn.com.syretix.anyscope.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The public helpers: the scope check of HomeActivity and the hex conversions. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /** The scope's answer to a challenge: the challenge TEA-encrypted with verify's keys, 32 rounds. */
    private static String answer(String random) {
        // Each 8-hex-digit half is parsed as a long and then cast, because values above 7FFFFFFF
        // overflow Integer.parseInt.
        int high = (int) Long.parseLong(random.substring(0, 8), 16);
        int low = (int) Long.parseLong(random.substring(8), 16);
        int[] k = {574209744, (int) 2805937877L, (int) 2830616277L, (int) 3841192689L};
        int sum = 0;
        // int additions wrap, giving the 32-bit arithmetic the cipher needs. >>> shifts without
        // sign extension.
        for (int round = 0; round < 32; round++) {
            sum += (int) 2654435769L;
            high += ((low << 4) + k[0]) ^ (low + sum) ^ ((low >>> 5) + k[1]);
            low += ((high << 4) + k[2]) ^ (high + sum) ^ ((high >>> 5) + k[3]);
        }
        // %08X prints a negative int as its 8-digit two's-complement value, so the answer is
        // always 16 uppercase digits.
        return String.format("%08X%08X", high, low);
    }

    @Test
    public void verifyAcceptsOnlyTheRightAnswer() {
        String random = "F1E2D3C4B5A69788";
        String right = answer(random);
        assertTrue(HomeActivity.verify(random, right));
        assertFalse(HomeActivity.verify(random, random));
        // The last digit is changed to one it surely was not: 1 if it was 0, otherwise 0.
        assertFalse(HomeActivity.verify(random, right.substring(0, 15) + (right.endsWith("0") ? "1" : "0")));
        // A challenge one digit away must not accept the old answer.
        assertFalse(HomeActivity.verify("F1E2D3C4B5A69789", right));
    }

    @Test
    public void hexToBytesAndBack() {
        byte[] bytes = HomeActivity.hexStringToBytes("00ff7F80");
        // Upper- and lowercase hex are both read, and bytes come out signed: ff is −1 and 80 is
        // −128.
        assertArrayEquals(new byte[]{0, -1, 127, -128}, bytes);
        // The reverse conversion writes lowercase.
        assertEquals("00ff7f80", ControlPanelActivitygyroscope.bytesToHexFun3(bytes));
        assertNull(HomeActivity.hexStringToBytes(""));
        assertNull(HomeActivity.hexStringToBytes(null));
    }
}
