package app.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How a remote connection is read from what the user types and from its saved line. */
@RunWith(RobolectricTestRunner.class)
public class RemoteProfileTest {

    @Test
    public void addressSplitsIntoHostPortAndFolder() {
        RemoteProfile ftp = new RemoteProfile();
        ftp.setProtocol(StorageType.FTP);
        ftp.setHost("ftp://nas.local:2121/pub/books");
        assertEquals("nas.local", ftp.getHost());
        assertEquals(2121, ftp.getPort());
        assertEquals("pub/books", ftp.getPath());

        RemoteProfile sftp = new RemoteProfile();
        sftp.setProtocol(StorageType.SFTP);
        sftp.setHost("box");
        sftp.setPort(0);
        assertEquals(22, sftp.getPort());

        RemoteProfile dav = new RemoteProfile();
        dav.setProtocol(StorageType.WEBDAV);
        dav.setHost("https://cloud.example:8443/remote.php/dav");
        assertEquals("cloud.example:8443", dav.getBasePath());
        assertEquals("remote.php/dav", dav.getPath());
        dav.setPort(80);
        assertEquals("cloud.example", dav.getBasePath());
    }

    @Test
    public void savedLineGivesTheSameProfileBack() {
        RemoteProfile profile = new RemoteProfile();
        profile.setProtocol(StorageType.SFTP);
        profile.setName("home");
        profile.setDirectory("/#box/");
        profile.setHost("10.0.0.2:2222/srv");
        profile.setAccount("reader");
        profile.setToken("secret");
        profile.setShowHidden(false);

        RemoteProfile copy = RemoteProfile.parse(profile.toString());
        assertEquals("home", copy.getName());
        assertEquals("box", copy.getDirectory());
        assertEquals(StorageType.SFTP, copy.getType());
        assertEquals("10.0.0.2", copy.getHost());
        assertEquals(2222, copy.getPort());
        assertEquals("srv", copy.getPath());
        assertEquals("reader", copy.getAccount());
        assertEquals("secret", copy.getToken());
        assertEquals(false, copy.isShowHidden());
        assertNull(RemoteProfile.parse("name only"));
    }
}
