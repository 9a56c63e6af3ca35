/*
 * Stand-in for the cloud application, opened in a browser at the desktop's launch URL: the real
 * application and its browser can't be had here. It plays the page's side of the upload over the
 * desktop's local WebSocket and stores what it receives on this machine, in the folder given by
 * CLOUD_STUB_STORE (target/cloud-store by default). stubs/google-chrome starts it with the URL.
 */

import com.dravera.cloud.desktop.messages.Desktop;
import com.dravera.cloud.desktop.messages.Myzel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketOpen;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.client.ClientUpgradeRequest;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.json.JSONObject;

@WebSocket
public class CloudApplication {

    /** The application's own path; what follows it in the launch URL is the path of an asset. */
    private static final String APPLICATION_PATH = "/pascheck/client/assetTree";

    private final Path folder;
    private final String prnPath;
    private final CountDownLatch closed = new CountDownLatch(1);
    private Desktop.TransferFile transferFile;
    private ByteArrayOutputStream received;

    CloudApplication(Path folder, String prnPath) {
        this.folder = folder;
        this.prnPath = prnPath;
    }

    /**
     * @param args the launch URL, last
     */
    public static void main(String[] args) throws Exception {
        var url = URI.create(args[args.length - 1]);
        Map<String, String> query = new HashMap<>();
        for (var parameter : url.getQuery().split("&")) {
            var pair = parameter.split("=", 2);
            query.put(pair[0], pair[1]);
        }
        var asset = url.getPath().substring(APPLICATION_PATH.length()).replaceFirst("^/", "");
        var store = Path.of(System.getenv().getOrDefault("CLOUD_STUB_STORE", "target/cloud-store"));
        var application = new CloudApplication(store.resolve(asset), asset.isEmpty() ? "" : asset + "/");

        var client = new WebSocketClient();
        // Room for a chunk of 1 MiB and its framing.
        client.setMaxBinaryMessageSize(2 * 1024 * 1024);
        client.start();
        var request = new ClientUpgradeRequest();
        request.setHeader("Origin", url.getScheme() + "://" + url.getAuthority());
        var server = URI.create("ws://localhost:" + query.get("port") + "/desktop/" + query.get("path"));
        client.connect(application, server, request).get();
        application.closed.await();
        client.stop();
    }

    @OnWebSocketOpen
    public void onOpen(Session session) {
        send(session, Myzel.MessageFromMyzel.newBuilder().setHello(Myzel.Hello.getDefaultInstance()));
    }

    @OnWebSocketClose
    public void onClose(int statusCode, String reason) {
        closed.countDown();
    }

    @OnWebSocketMessage
    public void onMessage(Session session, InputStream stream) throws IOException {
        var message = Desktop.MessageFromDesktop.parseFrom(stream);
        switch (message.getMessageCase()) {
            // Ready only once the desktop has answered the Ping.
            case HELLO -> send(session, Myzel.MessageFromMyzel.newBuilder().setPing(Myzel.Ping.getDefaultInstance()));
            case PONG -> send(session, Myzel.MessageFromMyzel.newBuilder().setReady(Myzel.Ready.getDefaultInstance()));
            case TRANSFER_FILE -> {
                transferFile = message.getTransferFile();
                received = new ByteArrayOutputStream();
                send(session, Myzel.MessageFromMyzel.newBuilder().setUploadBegin(Myzel.UploadBegin.getDefaultInstance()));
                if (transferFile.getFileSize() == 0) {
                    end(session);
                }
            }
            case TRANSFER_CHUNK -> {
                message.getTransferChunk().getData().writeTo(received);
                send(session, Myzel.MessageFromMyzel.newBuilder().setUploadProgress(Myzel.UploadProgress.newBuilder()
                        .setProgress(received.size())
                        .setMaxProgress(transferFile.getFileSize())));
                if (received.size() >= transferFile.getFileSize()) {
                    end(session);
                }
            }
            default -> {
            }
        }
    }

    /**
     * Stores the file and its metadata, answers with their PRN or why they were not stored, and
     * ends the session.
     */
    private void end(Session session) {
        var metadata = transferFile.getMetadata();
        var uploadEnd = Myzel.UploadEnd.newBuilder().setStatus(Myzel.UploadStatus.UPLOAD_FAILURE);
        if (received.size() != transferFile.getFileSize()) {
            uploadEnd.setErrorMessage("Received " + received.size() + " bytes of " + transferFile.getFileSize());
        } else {
            try {
                Files.createDirectories(folder);
                Files.write(folder.resolve(metadata.getName()), received.toByteArray());
                var json = new JSONObject()
                        .put("name", metadata.getName())
                        .put("author", metadata.getAuthor())
                        .put("contentType", metadata.getContentType())
                        .put("tags", metadata.getTagsList());
                if (!metadata.getAdditionalMetadata().isEmpty()) {
                    json.put("additionalMetadata", new JSONObject(metadata.getAdditionalMetadata()));
                }
                Files.writeString(folder.resolve(metadata.getName() + ".metadata.json"), json.toString());
                uploadEnd.setStatus(Myzel.UploadStatus.UPLOAD_SUCCESS)
                        .setPrn("prn:assetmanagement:asset/" + prnPath + metadata.getName());
            } catch (IOException e) {
                uploadEnd.setErrorMessage("Cannot store " + metadata.getName() + ": " + e);
            }
        }
        send(session, Myzel.MessageFromMyzel.newBuilder().setUploadEnd(uploadEnd));
        send(session, Myzel.MessageFromMyzel.newBuilder().setGoodbye(Myzel.Goodbye.newBuilder().setReason("Upload ended")));

    }

    private static void send(Session session, Myzel.MessageFromMyzel.Builder message) {
        session.sendBinary(ByteBuffer.wrap(message.build().toByteArray()), Callback.NOOP);
    }
}
