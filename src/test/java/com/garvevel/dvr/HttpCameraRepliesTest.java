/*
 * Checks how ResponseParser and ListParser read the camera's XML replies fetched with
 * Family2Camera.ask, without joining the camera's Wi-Fi. It covers error statuses for bad input,
 * card and version values, and an identity containing XML-special characters. It also covers the
 * file list before and after a format, and null or non-XML input. The last test aims a real
 * request at a local socket that accepts the connection but never replies, and checks the failure
 * text the read timeout produces.
 */
package com.garvevel.dvr;

import static com.garvevel.dvr.Family2Camera.ask;
import static com.garvevel.dvr.Family2Camera.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvevel.cckit.CCKit;
import com.garvevel.model.MediaFile;
import com.garvevel.model.ParseResult;
import com.garvevel.utils.ListParser;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Callable;

import app.net.ResponseParser;

/**
 * The second family's replies as ResponseParser and ListParser read them (status codes, values,
 * serial/MAC, live link, file lists, an empty list), and a request the camera never answers.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpCameraRepliesTest extends Family2CameraCase {
    public HttpCameraRepliesTest() {
        super(false);   // the phone does not join the camera's Wi-Fi here
    }

    @Test
    public void statusCodesValuesAndStrings() throws Exception {
        assertEquals("-22", ResponseParser.parse(ask("cmd=2015&par=7")).status);     // bad parameter
        assertEquals("-256", ResponseParser.parse(ask("cmd=1234")).status);          // unknown command
        // Card status 0 makes a format (3010) fail with -52 and status 2 with -63; the second
        // setCardStatus(2) is also what the 3024 read below reports.
        camera.setCardStatus(0);
        assertEquals("-52", ResponseParser.parse(ask("cmd=3010&par=1")).status);     // no card to format
        camera.setCardStatus(2);
        assertEquals("-63", ResponseParser.parse(ask("cmd=3010&par=1")).status);     // card write-protected
        ParseResult card = ResponseParser.parse(ask("cmd=3024"));
        assertEquals("0", card.status);
        // The value is the card status set just above, read back as a string.
        assertEquals("2", card.getValue());
        assertEquals("3024", card.getCmd());

        // Spaces, angle brackets and an ampersand must survive the reply and parse back unchanged.
        camera.setIdentity("NT9667 <A&B>", "02:00:7F:00:00:02");
        ParseResult identity = ResponseParser.parse(ask("cmd=8015"));
        assertEquals("NT9667 <A&B>", identity.getSn());
        assertEquals("02:00:7F:00:00:02", identity.getMacAddr());
        assertEquals("rtsp://127.0.0.2/xxx.mov", ResponseParser.parse(ask("cmd=2019")).getIpAddress());
        assertEquals("CARDV_V1.0.0", ResponseParser.parse(ask("cmd=3012")).getStrValue());

        // A reply that is not XML still yields a ParseResult with null fields, while a null reply
        // yields no ParseResult at all.
        ParseResult notXml = ResponseParser.parse("not found");
        assertNull(notXml.status);
        assertNull(notXml.getSn());
        assertNull(ResponseParser.parse(null));
    }

    @Test
    public void fileListsAndAnEmptyList() throws Exception {
        // The sample card holds 3 videos, 2 urgent clips (which land in the audio list) and 3
        // photos.
        ParseResult list = ListParser.parse(ask("cmd=3015"));
        assertEquals(3, list.getLocalVideos().size());
        assertEquals(2, list.getLocalAudio().size());
        assertEquals(3, list.getLocalPhotos().size());
        MediaFile urgent = list.getLocalAudio().get(0);
        // Type 2 marks the urgent kind and photos are type 1; -1 is the empty marker checked
        // further down.
        assertEquals(2, urgent.type);
        assertTrue(urgent.locked);
        assertTrue(urgent.remotePath, urgent.remotePath.startsWith("A:\\CARDV\\EMR\\"));
        assertEquals("http://127.0.0.2/CARDV/EMR/" + urgent.name, urgent.url);
        MediaFile photo = list.getLocalPhotos().get(0);
        assertEquals(1, photo.type);
        assertTrue(photo.date.matches("\\d{4}/\\d{2}/\\d{2}"));

        // Formatting empties the card, so this 3015 reply is the empty listing both parsers read
        // below.
        ask("cmd=3010&par=1");
        String empty = ask("cmd=3015");
        ParseResult none = ListParser.parse(empty);
        assertEquals(0, none.getLocalVideos().size());
        assertEquals(0, none.getLocalAudio().size());
        assertEquals(0, none.getLocalPhotos().size());
        // The album's own reading marks an empty kind with one "no more files" entry.
        ParseResult marked = ResponseParser.parseFileList(empty);
        assertEquals(1, marked.getLocalVideos().size());
        assertEquals(-1, marked.getLocalVideos().get(0).type);
        assertEquals(-1, marked.getLocalPhotos().get(0).type);
        assertNull(ListParser.parse(null));
    }

    @Test
    public void aCameraThatNeverAnswersTimesOut() throws Exception {
        // Port 0 takes any free port, and a backlog of 1 is enough for the single request; binding
        // to the camera host sends the request there.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName(Family2Camera.HOST))) {
            // A one-element array lets the anonymous listener, which can only capture finals, hand
            // back the outcome.
            final String[] failure = new String[1];
            Request<String> request = CCKit.getInstance().createGetRequest(
                    "http://" + Family2Camera.HOST + ":" + silent.getLocalPort() + "/?custom=1&cmd=3035");
            // 300 ms keeps the test short while the accepted connection is held open without a
            // reply.
            request.setReadTimeout(300);
            CCKit.getInstance().addRequest(3035, request, new OnResponseListener<String>() {
                @Override
                public void onStart(int what) {
                }

                @Override
                public void onSucceed(int what, Response<String> response) {
                    failure[0] = "answered";
                }

                @Override
                public void onFailed(int what, Response<String> response) {
                    failure[0] = response.getException().getMessage();
                }

                @Override
                public void onFinish(int what) {
                }
            });
            // Accepting and holding the connection makes the outcome a read timeout rather than a
            // refused connection.
            Socket accepted = silent.accept();
            // Waits up to 5 s for either callback to fill failure[0].
            await("the timeout", 5000, new Callable<String>() {
                @Override
                public String call() {
                    return failure[0];
                }
            });
            // The socket is closed only after the failure was recorded, so the server never
            // answers early.
            accepted.close();
            // The screens retry (AddDeviceActivity) on this word.
            assertTrue(failure[0], failure[0].contains("Timeout"));
        }
    }
}
