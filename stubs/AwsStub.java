// A stand-in for AWS, for running and testing the programs on one machine: it serves, on one HTTPS
// port, the DynamoDB, S3, SQS and SWF calls that they make and no others, with in-memory state.
// SWF is only a plain stand-in: it hands out a run id for each execution and keeps the request,
// and refuses an empty workflow id or one already started in the domain.
// Usage: java -cp <jackson> stubs/AwsStub.java <port> <keystore.p12> <password> <s3 folder> <table=hashKey>...
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AwsStub {

    static final ObjectMapper MAPPER = new ObjectMapper();
    static final Map<String, String> hashKeys = new HashMap<>();
    static final Map<String, Map<String, JsonNode>> tables = new HashMap<>();
    static final Map<String, List<String>> queues = new TreeMap<>();
    static final Map<String, JsonNode> executions = new HashMap<>(); // by domain and workflow id
    static Path s3;

    public static void main(String[] args) throws Exception {
        char[] password = args[2].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        s3 = Paths.get(args[3]);
        for (int i = 4; i < args.length; i++) {
            String[] table = args[i].split("=");
            hashKeys.put(table[0], table[1]);
            tables.put(table[0], new HashMap<>());
        }
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", AwsStub::handle);
        server.start();
        System.out.println("AWS stand-in listening on 127.0.0.1:" + args[0]);
    }

    static synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (exchange.getRequestMethod().equals("HEAD"))
                headObject(exchange);
            else if (target == null)
                sqs(exchange, form(new String(body, StandardCharsets.UTF_8)));
            else
                json(exchange, target, MAPPER.readTree(body));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", e.toString());
        } finally {
            exchange.close();
        }
    }

    /** S3 HEAD /bucket/key: the object stands when a file stands at bucket/key in the S3 folder. */
    static void headObject(HttpExchange exchange) throws IOException {
        Path file = s3.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        boolean found = file.startsWith(s3) && Files.isRegularFile(file);
        exchange.getResponseHeaders().set("Content-Length", found ? String.valueOf(Files.size(file)) : "0");
        exchange.sendResponseHeaders(found ? 200 : 404, -1);
    }

    /** DynamoDB GetItem and PutItem, items kept per table under their hash key, and SWF. */
    static void json(HttpExchange exchange, String target, JsonNode request) throws IOException {
        ObjectNode answer = MAPPER.createObjectNode();
        String table = request.path("TableName").asText();
        if (target.startsWith("DynamoDB_20120810.") && !tables.containsKey(table)) {
            answer.put("__type", "com.amazonaws.dynamodb.v20120810#ResourceNotFoundException");
            answer.put("message", "Requested resource not found: " + table);
            sendJson(exchange, 400, answer);
            return;
        }
        switch (target) {
            case "DynamoDB_20120810.GetItem":
                // Only the hash key is read from Key and extra key attributes are ignored, whereas
                // DynamoDB rejects a key that does not match the table's key schema with a
                // ValidationException.
                JsonNode item = tables.get(table).get(request.path("Key").path(hashKeys.get(table)).toString());
                if (item != null)
                    answer.set("Item", item);
                break;
            case "DynamoDB_20120810.PutItem":
                JsonNode newItem = request.path("Item");
                // Any ConditionExpression is ignored and the item is always replaced, whereas
                // DynamoDB fails the put with ConditionalCheckFailedException when the condition
                // is false.
                tables.get(table).put(newItem.path(hashKeys.get(table)).toString(), newItem);
                break;
            case "SimpleWorkflowService.StartWorkflowExecution":
                // No execution ever closes here, so a workflow id is taken once per domain.
                String workflowId = request.path("workflowId").asText();
                // The domain is not checked; SWF answers UnknownResourceFault for a domain that is
                // not registered, but any name is accepted here.
                String execution = request.path("domain").asText() + "/" + workflowId;
                String fault = workflowId.isEmpty() ? "ValidationException"
                        : executions.containsKey(execution) ? "WorkflowExecutionAlreadyStartedFault" : null;
                if (fault != null) {
                    answer.put("__type", "com.amazonaws.swf.base.model#" + fault);
                    answer.put("message", "workflowId: " + workflowId);
                    sendJson(exchange, 400, answer);
                    return;
                }
                String runId = UUID.randomUUID().toString();
                executions.put(execution, request);
                answer.put("runId", runId);
                break;
            default:
                answer.put("__type", "UnknownOperationException");
                sendJson(exchange, 400, answer);
                return;
        }
        sendJson(exchange, 200, answer);
    }

    /** SQS query protocol: CreateQueue, ListQueues, GetQueueUrl and SendMessage. */
    static void sqs(HttpExchange exchange, Map<String, String> form) throws Exception {
        String action = form.get("Action");
        String url = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/000000000000/";
        String name = form.get("QueueName");
        StringBuilder result = new StringBuilder();
        switch (String.valueOf(action)) {
            case "CreateQueue":
                // Any queue name is accepted and attributes are ignored; SQS allows only up to 80
                // letters, digits, hyphens and underscores.
                queues.putIfAbsent(name, new ArrayList<>());
                result.append("<QueueUrl>").append(url).append(name).append("</QueueUrl>");
                break;
            case "ListQueues":
                // Every matching queue is listed, while SQS returns at most 1000 URLs per call.
                for (String queue : queues.keySet())
                    if (queue.startsWith(form.getOrDefault("QueueNamePrefix", "")))
                        result.append("<QueueUrl>").append(url).append(queue).append("</QueueUrl>");
                break;
            case "GetQueueUrl":
                if (!queues.containsKey(name)) {
                    sqsError(exchange, "AWS.SimpleQueueService.NonExistentQueue", "The specified queue does not exist.");
                    return;
                }
                result.append("<QueueUrl>").append(url).append(name).append("</QueueUrl>");
                break;
            case "SendMessage":
                String path = exchange.getRequestURI().getPath();
                List<String> messages = queues.get(path.substring(path.lastIndexOf('/') + 1));
                if (messages == null) {
                    sqsError(exchange, "AWS.SimpleQueueService.NonExistentQueue", "The specified queue does not exist.");
                    return;
                }
                // No size limit is enforced and message attributes are dropped; SQS rejects bodies
                // over its maximum message size.
                String body = form.get("MessageBody");
                messages.add(body);
                byte[] md5 = MessageDigest.getInstance("MD5").digest(body.getBytes(StandardCharsets.UTF_8));
                result.append("<MD5OfMessageBody>").append(HexFormat.of().formatHex(md5)).append("</MD5OfMessageBody>")
                        .append("<MessageId>").append(UUID.randomUUID()).append("</MessageId>");
                break;
            default:
                sqsError(exchange, "InvalidAction", "The action " + action + " is not valid for this endpoint.");
                return;
        }
        send(exchange, 200, "text/xml", "<" + action + "Response><" + action + "Result>" + result
                + "</" + action + "Result><ResponseMetadata><RequestId>" + UUID.randomUUID()
                + "</RequestId></ResponseMetadata></" + action + "Response>");
    }

    static void sqsError(HttpExchange exchange, String code, String message) throws IOException {
        send(exchange, 400, "text/xml", "<ErrorResponse><Error><Type>Sender</Type><Code>" + code + "</Code><Message>"
                + message + "</Message></Error><RequestId>" + UUID.randomUUID() + "</RequestId></ErrorResponse>");
    }

    static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0)
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    static void sendJson(HttpExchange exchange, int code, JsonNode answer) throws IOException {
        send(exchange, code, "application/x-amz-json-1.0", MAPPER.writeValueAsString(answer));
    }

    static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
