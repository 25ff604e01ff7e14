package drivestub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * The real Drive v3 client against the replacement: its gzipped bodies, resumable and multipart
 * uploads, updates and a 404 for an unknown id.
 */
public class LocalDriveServerTest {
    private final LocalDriveServer server = new LocalDriveServer();
    private Drive drive;

    @Before
    public void setUp() throws Exception {
        server.start();
        drive = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), null)
                .setRootUrl(server.getRootUrl()).build();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void storesWhatTheDriveClientCreatesAndUpdates() throws Exception {
        File folder = new File().setName("App").setMimeType("application/vnd.google-apps.folder");
        String folderId = drive.files().create(folder).setFields("id").execute().getId();

        File meta = new File().setName("a.pdf").setParents(Collections.singletonList(folderId));
        String fileId = drive.files().create(meta, pdf("one")).setFields("id").execute().getId();
        Drive.Files.Update update = drive.files().update(fileId, null, pdf("two"));
        update.getMediaHttpUploader().setDirectUploadEnabled(true);
        update.execute();
        Drive.Files.Create multipart = drive.files().create(new File().setName("b.pdf"), pdf("three"));
        multipart.getMediaHttpUploader().setDirectUploadEnabled(true);
        multipart.execute();

        assertEquals(3, server.getFiles().size());
        LocalDriveServer.StoredFile stored = server.getFile(fileId);
        assertEquals("a.pdf", stored.getName());
        assertEquals("application/pdf", stored.getMimeType());
        assertEquals(Collections.singletonList(folderId), stored.getParents());
        assertArrayEquals("two".getBytes(StandardCharsets.UTF_8), stored.getContent());
        assertArrayEquals("three".getBytes(StandardCharsets.UTF_8), server.getFiles().get(2).getContent());
        assertEquals("App", drive.files().get(folderId).execute().getName());
        try {
            drive.files().get("unknown").execute();
            throw new AssertionError("no 404");
        } catch (GoogleJsonResponseException e) {
            assertEquals(404, e.getStatusCode());
        }
    }

    private static ByteArrayContent pdf(String text) {
        return new ByteArrayContent("application/pdf", text.getBytes(StandardCharsets.UTF_8));
    }
}
