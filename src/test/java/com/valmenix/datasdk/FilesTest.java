/*
 * Checks the trip batch files the SDK writes to app storage and their upload as gzipped JSON over
 * MQTT. Files are named NEVA__, then the trip, then _ and the part, then .txt. Tests that must
 * read a file remove the active network first, so the upload waits. Upload tests subscribe at the
 * broker through Host.subscribe. Backlog tests write a file with FileManager before init, then
 * check that it is published and deleted, or that it is kept and requeued when the broker can't be
 * reached.
 */
package com.valmenix.datasdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.valmenix.datasdk.model.DataBatch;
import com.valmenix.datasdk.model.NevaAppInfo;

import org.junit.Test;

import java.net.ServerSocket;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Batch files during a trip, and their upload to the broker: during the trip, from the backlog
 * at init, and while the broker can't be reached.
 */
public class FilesTest extends HostTest {

    private String batchFile() {
        // Only names starting with NEVA__ count, and the result is null when none exists yet.
        return Arrays.stream(host.app.fileList()).filter(name -> name.startsWith("NEVA__")).findFirst().orElse(null);
    }

    private void writeBacklog(String fileName) {
        // A one-sample batch for trip "earlier", part 3. Callers pass the file name matching that
        // trip and part.
        DataBatch batch = new DataBatch();
        batch.setTripId("earlier");
        batch.setBatchId(3);
        batch.setData(new HashMap[]{new HashMap()});
        assertTrue(FileManager.writeToFile(fileName, batch, host.app));
    }

    @Test
    public void fiftySamplesMakeOneBatchFile() throws Exception {
        // Without a network the upload waits, so the file stays to be read.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        startCollection();
        // Fifty samples at 100 ms take about 5 s, and the 8 s wait leaves room for the write.
        assertTrue(host.await(() -> batchFile() != null, 8000));
        String name = batchFile();
        assertTrue(host.await(() -> !FileManager.readFromFile(name, host.app).isEmpty(), 2000));

        // The trip id is digits only, and the first batch of a trip is part 1.
        assertTrue(name, name.matches("NEVA__\\d+_1\\.txt"));
        JsonObject json = JsonParser.parseString(FileManager.readFromFile(name, host.app)).getAsJsonObject();
        // Cutting "NEVA__" (6 characters) and "_1.txt" (6 characters) leaves the trip id. For
        // example, NEVA__123_1.txt gives 123.
        assertEquals(name.substring(6, name.length() - 6), json.get("TripID").getAsString());
        assertEquals(1, json.get("PartID").getAsInt());
        assertEquals(50, json.getAsJsonArray("sensor").size());
        // The 50th sample of the batch carries GPS data.
        assertTrue(json.getAsJsonArray("sensor").get(49).getAsJsonObject().has("gpsData"));
    }

    @Test
    public void stoppingMidBatchWritesTheRestToThatTrip() throws Exception {
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        startCollection();
        // One second gives about ten samples, well short of a 50-sample batch.
        host.idle(1000);
        NevaSdk.stopDataCollection(host.app);
        assertTrue(host.await(() -> count(NevaConstants.BROADCAST_DATA_COLLECTION_STOPPED) == 1, 2000));
        String first = batchFile();
        assertNotNull(first);
        int rest = JsonParser.parseString(FileManager.readFromFile(first, host.app)).getAsJsonObject()
                .getAsJsonArray("sensor").size();
        // The partial batch is written at stop, with between 1 and 49 samples.
        assertTrue(rest > 0 && rest < 50);

        // Taken before the restart, so every sample of the new trip must be at least this
        // timestamp.
        long restart = System.currentTimeMillis();
        NevaSdk.startDataCollection(host.app);
        assertTrue(host.await(() -> host.app.fileList().length == 2, 8000));
        String second = Arrays.stream(host.app.fileList()).filter(name -> !name.equals(first)).findFirst().get();
        // The file shows before its content is written.
        assertTrue(host.await(() -> !FileManager.readFromFile(second, host.app).isEmpty(), 2000));
        JsonObject json = JsonParser.parseString(FileManager.readFromFile(second, host.app)).getAsJsonObject();
        // The new trip starts again at part 1.
        assertEquals(1, json.get("PartID").getAsInt());
        // The first sample is not older than the restart, so no leftover samples from the first
        // trip are carried over.
        assertTrue(json.getAsJsonArray("sensor").get(0).getAsJsonObject()
                .getAsJsonObject("metaData").get("loggingTimestamp").getAsLong() >= restart);
    }

    @Test
    public void batchFileIsPublishedGzippedThenDeleted() throws Exception {
        // Subscribing before the start means the first publish can't be missed.
        BlockingQueue<String> broker = host.subscribe();
        startCollection();
        // Twelve seconds covers filling a 50-sample batch, about 5 s, plus connecting and
        // publishing.
        assertTrue(host.await(() -> !broker.isEmpty(), 12000));

        JsonObject json = JsonParser.parseString(broker.poll()).getAsJsonObject();
        assertEquals(1, json.get("PartID").getAsInt());
        assertEquals(50, json.getAsJsonArray("sensor").size());
        // The name is rebuilt from the published trip id and part 1. The file must disappear after
        // the publish.
        String name = FileManager.getFileName(json.get("TripID").getAsString(), 1);
        assertTrue(host.await(() -> !Arrays.asList(host.app.fileList()).contains(name), 2000));
    }

    @Test
    public void initUploadsTheBacklogAndLeavesOtherFiles() throws Exception {
        writeBacklog("NEVA__earlier_3.txt");
        // A file without the NEVA__ prefix, which the backlog upload must leave alone.
        host.app.openFileOutput("notes.txt", Context.MODE_PRIVATE).close();
        BlockingQueue<String> broker = host.subscribe();

        NevaSdk.init(host.app);
        host.step();
        // FLAG_NO_CREATE returns null unless init's ActivityRecognitionService has registered the
        // PendingIntent.
        assertNotNull(PendingIntent.getService(host.app, 0,
                new Intent(host.app, ActivityRecognitionDetectedService.class), PendingIntent.FLAG_NO_CREATE));
        assertTrue(host.await(() -> !broker.isEmpty(), 6000));
        assertEquals("earlier", JsonParser.parseString(broker.poll()).getAsJsonObject().get("TripID").getAsString());
        // Only notes.txt remains, so the backlog file was deleted after its upload.
        assertTrue(host.await(() -> Arrays.asList(host.app.fileList()).equals(Arrays.asList("notes.txt")), 2000));
    }

    @Test
    public void unreachableBrokerKeepsTheFileAndRequeuesIt() throws Exception {
        int closedPort;
        // Binding port 0 picks a free port. Closing the socket leaves nothing listening there, so
        // connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Set before init, so the upload uses the closed port. The subscriber's resource URI is
        // not affected.
        Host.field(NevaAppInfo.class, "serverUri").set(NevaAppInfo.getInstance(host.app), "tcp://127.0.0.1:" + closedPort);
        writeBacklog("NEVA__earlier_3.txt");

        NevaSdk.init(host.app);
        ArrayDeque<?> queue = (ArrayDeque<?>) Host.field(FileUploadManager.class, "taskQueue")
                .get(FileUploadManager.sharedInstance());
        // The task queued for the backlog file at init.
        Object queued = queue.peek();
        assertNotNull(queued);
        // A failed post puts a new task for the same file at the tail of the queue.
        assertTrue(host.await(() -> queue.peek() != null && queue.peek() != queued, 6000));
        // The backlog file is still there after the failed post.
        assertEquals(Arrays.asList("NEVA__earlier_3.txt"), Arrays.asList(host.app.fileList()));
    }
}
