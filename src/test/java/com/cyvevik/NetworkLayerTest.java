/*
 * Exercises the network layer without screens: the sign-up request, a chat text sent through
 * XMPPManager and stored locally, and a file uploaded to the file server and downloaded back
 * through both download paths.
 */
package com.cyvevik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvevik.appconstants.AppConstants;
import com.cyvevik.beans.BaseXmppMessageBean;
import com.cyvevik.contentprovider.AppContentProvider;
import com.cyvevik.filetransfer.FileDownloadCustom;
import com.cyvevik.filetransfer.FileTransferBase;
import com.cyvevik.filetransfer.FileUploadCustom;
import com.cyvevik.xmpp.XMPPManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

public class NetworkLayerTest extends AppTestBase {

    @Test
    public void signUpRequestAnswersTokenAndPin() throws Exception {
        // The array holds the full number with the country code, a four-digit code, and a PIN of
        // at least four uppercase letters or digits.
        String[] account = register(newNumber());
        assertTrue(account[1], account[1].matches("\\d{4}"));
        assertTrue(account[2], account[2].matches("[A-Z0-9]{4,}"));
        // the same number again keeps its PIN
        assertEquals(account[2], register(account[0].substring(COUNTRY_CODE.length()))[2]);
    }

    @Test
    public void textSentThroughTheManagerIsStoredAndReachesTheOther() throws Exception {
        signedInUser("Asha");
        final Peer bob = peer("Bob");
        final XMPPManager manager = XMPPManager.getInstance(app);
        // Sending needs the manager's connection, which appears only after the background login
        // finishes.
        waitFor("login", () -> manager.getConnection() != null);

        BaseXmppMessageBean bean = new BaseXmppMessageBean();
        bean.mSenderReceiverId = Long.parseLong(bob.userId);
        bean.mMessage = "hello bob";
        bean.mMessageType = AppConstants.MT_CHAT;
        manager.sendMessageAndSave(bean, false);

        waitFor("message at Bob", () -> bob.message("hello bob") != null);
        Message message = bob.message("hello bob");
        assertEquals(AppConstants.MT_CHAT, message.getProperty(AppConstants.XMP_MT));
        // Exactly one stored row with Bob's chat id, the packet id he received, and the sent
        // status.
        assertEquals(1, count(AppContentProvider.CONTENT_URI_CHAT_MESSAGES,
                "group_or_chat_id = ? AND message_id = ? AND message_status = ?", bob.userId,
                message.getPacketID(), String.valueOf(AppConstants.MS_SENT)));
    }

    /**
     * Over HTTPS. A try before the file is there fails without blocking later ones; the chat's
     * download keeps a .jpg that does not decode (native graphics, as on a device), thumbless.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void uploadedFileComesBackThroughTheDownloadPath() throws Exception {
        byte[] bytes = new byte[50000];
        // The fixed seed gives the same 50000 random bytes on every run; they are not a decodable
        // image.
        new Random(7).nextBytes(bytes);
        File source = File.createTempFile("upload", ".jpg");
        Files.write(source.toPath(), bytes);
        // The nanoTime suffix gives each run a new name, so the first download cannot find a file
        // left by an earlier run.
        String name = "t" + System.nanoTime() + ".jpg";

        FileUploadCustom upload = new FileUploadCustom(name, source, FileTransferBase.FileType.transfer);
        // The chat download with id 1 returns null while the file is still missing.
        assertNull(new FileDownloadCustom(upload.getFileUploadPath(), FileTransferBase.FileType.transfer, 1L, app).download());
        assertTrue(upload.upload());
        File target = File.createTempFile("download", ".jpg");
        File downloaded = new FileDownloadCustom(upload.getFileUploadPath(), FileTransferBase.FileType.transfer,
                null, app).download(target, true);
        assertNotNull(downloaded);
        // Byte-for-byte equality shows the transfer neither resizes nor re-encodes the file.
        assertArrayEquals(bytes, Files.readAllBytes(downloaded.toPath()));
        downloaded = new FileDownloadCustom(upload.getFileUploadPath(), FileTransferBase.FileType.transfer, 1L, app).download();
        assertNotNull(downloaded);
        assertArrayEquals(bytes, Files.readAllBytes(downloaded.toPath()));
    }
}
