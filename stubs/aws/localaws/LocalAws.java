// Local stand-in for the AWS endpoints the app calls: one HTTPS front on 127.0.0.1, at the port of
// the regions override file, with the build's self-signed certificate (the trust store). It answers
// Amazon Cognito Identity itself (GetId, GetCredentialsForIdentity, with fresh ids and keys) and
// hands every other request to ElasticMQ, an SQS server running in this JVM.
package localaws;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sqs.AmazonSQSClient;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.elasticmq.NodeAddress;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LocalAws {

    private static int sqsPort;

    // Starts the front and ElasticMQ once for this JVM.
    public static synchronized void start() throws Exception {
        if (sqsPort != 0) {
            return;
        }
        String regions = new String(Files.readAllBytes(Paths.get(
                System.getProperty("com.amazonaws.regions.RegionUtils.fileOverride"))), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("<Hostname>127\\.0\\.0\\.1:(\\d+)</Hostname>").matcher(regions);
        m.find();
        int frontPort = Integer.parseInt(m.group(1));

        sqsPort = SQSRestServerBuilder.withInterface("127.0.0.1").withDynamicPort()
                .withServerAddress(new NodeAddress("https", "127.0.0.1", frontPort, ""))
                .start().waitUntilStarted().localAddress().getPort();

        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer front = HttpsServer.create(new InetSocketAddress("127.0.0.1", frontPort), 0);
        front.setHttpsConfigurator(new HttpsConfigurator(ssl));
        front.createContext("/", LocalAws::handle);
        front.start();
    }

    // A client of the local SQS, for the side that sends the store's messages.
    public static AmazonSQSClient sqsClient() {
        AmazonSQSClient sqs = new AmazonSQSClient(new BasicAWSCredentials("server", "server"));
        sqs.setRegion(Region.getRegion(Regions.AP_NORTHEAST_1));
        return sqs;
    }

    private static void handle(HttpExchange exchange) {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
            if (target != null && target.startsWith("AWSCognitoIdentityService.")) {
                reply(exchange, 200, "application/x-amz-json-1.1", cognito(target, body));
            } else {
                forwardToSqs(exchange, body);
            }
        } catch (Exception e) {
            // A failure is only printed, and the exchange is then closed with no reply if none was
            // sent, whereas AWS answers an error with an HTTP error response.
            e.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private static byte[] cognito(String target, byte[] body) {
        JsonObject request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject response = new JsonObject();
        // GetId reads nothing from the request and always returns a new random identity id,
        // whereas Cognito checks the identity pool named in the request.
        if (target.endsWith(".GetId")) {
            response.addProperty("IdentityId", "ap-northeast-1:" + UUID.randomUUID());
        } else {
            // The IdentityId must be the request's, or the SDK drops the credentials.
            response.add("IdentityId", request.get("IdentityId"));
            JsonObject credentials = new JsonObject();
            credentials.addProperty("AccessKeyId", "AKID" + UUID.randomUUID().toString().replace("-", ""));
            credentials.addProperty("SecretKey", UUID.randomUUID().toString());
            credentials.addProperty("SessionToken", UUID.randomUUID().toString());
            credentials.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600);
            response.add("Credentials", credentials);
        }
        return response.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void forwardToSqs(HttpExchange exchange, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + sqsPort
                + exchange.getRequestURI()).openConnection();
        c.setRequestMethod(exchange.getRequestMethod());
        // Only the method, the path with its query, Content-Type and the body are passed on; other
        // request headers, the signature among them, are dropped.
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null) {
            c.setRequestProperty("Content-Type", contentType);
        }
        if (body.length > 0) {
            c.setDoOutput(true);
            c.getOutputStream().write(body);
        }
        int code = c.getResponseCode();
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        reply(exchange, code, c.getContentType(), in == null ? new byte[0] : in.readAllBytes());
    }

    private static void reply(HttpExchange exchange, int code, String contentType, byte[] body) throws Exception {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
