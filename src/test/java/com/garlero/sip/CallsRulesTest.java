/*
 * Runs plain JUnit with no network. It checks fixed conversion values and a round-trip error bound
 * for every codec in Codecs.codecs. It also checks codec lookup by payload number, the digest
 * result, and which codec CallAgent.answer takes from a peer's offer.
 */
package com.garlero.sip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garlero.voice.codec.Codecs;

import org.junit.Test;

/** The rules the calls rest on: G.711, the SIP digest and the SDP offer/answer. */
public class CallsRulesTest {

    @Test
    public void g711EncodesAndDecodesBothLaws() {
        // table values of ITU-T G.711
        assertEquals((byte) 0xFF, Codecs.linear2ulaw(0));
        assertEquals(-32124, Codecs.ulaw2linear((byte) 0x00));
        assertEquals(32124, Codecs.ulaw2linear((byte) 0x80));
        assertEquals((byte) 0xD5, Codecs.linear2alaw(0));
        assertEquals(-8, Codecs.alaw2linear((byte) 0x55));
        assertEquals(32256, Codecs.alaw2linear((byte) 0xAA));
        // a tone through each codec comes back within the law's step (about 1/16 of the value)
        for (Codecs.Codec codec : Codecs.codecs) {
            // 160 samples of a sine with a 40-sample period, four full cycles, peaking at 20000.
            short[] tone = new short[160];
            for (int i = 0; i < tone.length; i++) {
                tone[i] = (short) (20000 * Math.sin(i * 2 * Math.PI / 40));
            }
            // The payload starts 12 bytes in, so encode and decode both use offset 12, and the
            // packet needs 12 + 160 = 172 bytes.
            byte[] packet = new byte[172];
            codec.encode(tone, packet, 12, 160);
            short[] back = new short[160];
            codec.decode(packet, 12, back, 160);
            for (int i = 0; i < tone.length; i++) {
                // The allowed error grows with the sample: at 20000 it is 20000/16 + 16 = 1266,
                // and near zero it is 16.
                assertTrue(codec.name() + " " + tone[i] + " -> " + back[i], Math.abs(tone[i] - back[i]) <= Math.abs(tone[i]) / 16 + 16);
            }
        }
        // Payload number 8 maps to PCMA; 18 has no codec here and gives null.
        assertEquals(Codecs.PCMA, Codecs.get(8));
        assertNull(Codecs.get(18));
    }

    @Test
    public void digestFollowsRfc2069() {
        assertEquals("1949323746fe6a43ef61f9606e7febea", RegisterAgent.digest("Mufasa", "testrealm@host.com", "CircleOfLife",
                "GET", "/dir/index.html", "dcd98b7102dd2f0e8b11d0f600bfb0c093"));
    }

    @Test
    public void sdpOffersBothLawsAndTakesThePeersFirstKnownCodec() {
        String offer = CallAgent.sdp("127.0.0.1", 21000);
        assertTrue(offer.contains("c=IN IP4 127.0.0.1\r\n"));
        assertTrue(offer.contains("m=audio 21000 RTP/AVP 0 8\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\n"));

        // The peer lists 18, 8, 0 in that order; 18 is unknown, so the first known one, 8, is
        // taken.
        CallAgent.Media media = CallAgent.answer("v=0\r\nc=IN IP4 10.1.2.3\r\nm=audio 4000 RTP/AVP 18 8 0\r\n");
        assertEquals("10.1.2.3", media.addr);
        assertEquals(4000, media.port);
        assertEquals(8, media.cm.number);
        // An offer built with the extra argument 0 is answered with PCMU.
        assertEquals("PCMU", CallAgent.answer(CallAgent.sdp("127.0.0.1", 5000, 0)).cm.codec.name());
        // answer gives null when no listed codec is known, and also when the offer has no c= line.
        assertNull(CallAgent.answer("v=0\r\nc=IN IP4 10.1.2.3\r\nm=audio 4000 RTP/AVP 18 4\r\n"));
        assertNull(CallAgent.answer("v=0\r\nm=audio 4000 RTP/AVP 0\r\n"));
    }
}
