/*
 * Stand-in for JBoss AS 7.1.1, which can't run here: its native management interface
 * (remoting channel "management", DIGEST-MD5) on 127.0.0.1:9999, built on the served
 * jboss-as-controller libraries, and the web port that serves each deployed context.
 * Not the real server: an in-memory model holding only what the installer reads and changes
 * (server state, the http binding, datasources, deployments and their web contexts).
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.Principal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.RealmCallback;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jboss.as.controller.ModelController;
import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.as.controller.client.OperationAttachments;
import org.jboss.as.controller.client.OperationMessageHandler;
import org.jboss.as.controller.remote.ModelControllerClientOperationHandler;
import org.jboss.as.protocol.mgmt.ManagementChannelHandler;
import org.jboss.as.protocol.mgmt.ManagementClientChannelStrategy;
import org.jboss.dmr.ModelNode;
import org.jboss.dmr.Property;
import org.jboss.remoting3.Channel;
import org.jboss.remoting3.CloseHandler;
import org.jboss.remoting3.Endpoint;
import org.jboss.remoting3.OpenListener;
import org.jboss.remoting3.Remoting;
import org.jboss.remoting3.remote.RemoteConnectionProviderFactory;
import org.jboss.remoting3.security.AuthorizingCallbackHandler;
import org.jboss.remoting3.security.ServerAuthenticationProvider;
import org.jboss.remoting3.security.SimpleUserInfo;
import org.jboss.remoting3.security.UserInfo;
import org.jboss.remoting3.spi.NetworkServerProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xnio.OptionMap;
import org.xnio.Options;
import org.xnio.Sequence;

import com.sun.net.httpserver.HttpServer;

public class JBossStandIn implements ModelController {

    /** The management user the installer signs in with. */
    static final String USER = "jboss-admin";
    static final String PASSWORD = "CHANGE_ME";

    private static final Set<String> CHILD_TYPES = new HashSet<>(Arrays.asList("subsystem", "connector",
            "socket-binding-group", "socket-binding", "data-source", "deployment", "subdeployment"));

    private final int webPort;
    private ModelNode model;
    /** Uploaded archives, by deployment name. */
    private final Map<String, byte[]> contents = new HashMap<>();

    public JBossStandIn(int managementPort, int webPort) throws IOException {
        this.webPort = webPort;
        reset();
        startManagement(managementPort);
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", webPort), 0);
        web.createContext("/", exchange -> StandIns.send(exchange, serve(exchange.getRequestURI().getPath())));
        web.start();
    }

    /** Back to a server with no datasources and no deployments. */
    public synchronized void reset() {
        model = new ModelNode();
        // The state is fixed at running in this stub, whereas the real server moves to states such
        // as reload-required after some changes and reports them.
        model.get("server-state").set("running");
        model.get("subsystem", "web", "connector", "http", "socket-binding").set("http");
        model.get("subsystem", "datasources").setEmptyObject();
        ModelNode http = model.get("socket-binding-group", "standard-sockets", "socket-binding", "http");
        http.get("bound-address").set("127.0.0.1");
        http.get("bound-port").set(webPort);
        contents.clear();
    }

    /** The archive uploaded as this deployment, or null. */
    public synchronized byte[] content(String deployment) {
        return model.hasDefined("deployment") && model.get("deployment").has(deployment) ? contents.get(deployment) : null;
    }

    private void startManagement(int port) throws IOException {
        final Endpoint endpoint = Remoting.createEndpoint("jboss-stand-in", OptionMap.EMPTY);
        endpoint.addConnectionProvider("remote", new RemoteConnectionProviderFactory(), OptionMap.EMPTY);
        final ExecutorService executor = Executors.newCachedThreadPool();
        endpoint.registerService("management", new OpenListener() {
            @Override
            public void channelOpened(Channel channel) {
                final ManagementChannelHandler handler = new ManagementChannelHandler(
                        ManagementClientChannelStrategy.create(channel), executor);
                handler.addHandlerFactory(new ModelControllerClientOperationHandler(JBossStandIn.this, handler));
                channel.addCloseHandler(new CloseHandler<Channel>() {
                    @Override
                    public void handleClose(Channel closed, IOException exception) {
                        handler.shutdownNow();
                    }
                });
                channel.receiveMessage(handler.getReceiver());
            }

            @Override
            public void registrationTerminated() {
            }
        }, OptionMap.EMPTY);
        OptionMap options = OptionMap.builder().set(Options.SSL_ENABLED, false)
                .set(Options.SASL_MECHANISMS, Sequence.of("DIGEST-MD5"))
                .set(Options.SASL_POLICY_NOANONYMOUS, false).set(Options.SASL_POLICY_NOPLAINTEXT, false).getMap();
        endpoint.getConnectionProviderInterface("remote", NetworkServerProvider.class)
                .createServer(new InetSocketAddress("127.0.0.1", port), options, new ServerAuthenticationProvider() {
                    @Override
                    public AuthorizingCallbackHandler getCallbackHandler(String mechanism) {
                        return new Authentication();
                    }
                }, null);
    }

    /** Answers DIGEST-MD5 for the one management user. */
    private static class Authentication implements AuthorizingCallbackHandler {
        @Override
        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
            // Only jboss-admin with this fixed password is known, and every authorize request is
            // granted, while the real server checks users against its management security realm.
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    NameCallback name = (NameCallback) callback;
                    if (!USER.equals(name.getDefaultName())) {
                        throw new IOException("Unknown user " + name.getDefaultName());
                    }
                    name.setName(name.getDefaultName());
                } else if (callback instanceof RealmCallback) {
                    RealmCallback realm = (RealmCallback) callback;
                    realm.setText(realm.getDefaultText());
                } else if (callback instanceof PasswordCallback) {
                    ((PasswordCallback) callback).setPassword(PASSWORD.toCharArray());
                } else if (callback instanceof AuthorizeCallback) {
                    ((AuthorizeCallback) callback).setAuthorized(true);
                } else {
                    throw new UnsupportedCallbackException(callback);
                }
            }
        }

        @Override
        public UserInfo createUserInfo(Collection<Principal> principals) {
            return new SimpleUserInfo(principals);
        }
    }

    @Override
    public synchronized ModelNode execute(ModelNode operation, OperationMessageHandler handler,
            OperationTransactionControl control, OperationAttachments attachments) {
        // An archive left in contents by a rolled-back add is never read: reads go through the model.
        ModelNode before = model.clone();
        ModelNode response = run(operation, attachments);
        if (!"success".equals(response.get("outcome").asString())) {
            model = before;
        }
        // commit and rollback do nothing here, and the model is already kept or restored before
        // the control is called. The real controller waits for the control's commit or rollback
        // before applying the change.
        if (control != null) {
            control.operationPrepared(new OperationTransaction() {
                @Override
                public void commit() {
                }

                @Override
                public void rollback() {
                }
            }, response);
        }
        return response;
    }

    @Override
    public ModelControllerClient createClient(Executor executor) {
        // Always throws in this stub, whereas the real controller returns a client that runs
        // operations against itself.
        throw new UnsupportedOperationException();
    }

    private ModelNode run(ModelNode operation, OperationAttachments attachments) {
        ModelNode response = new ModelNode();
        if ("composite".equals(operation.get("operation").asString())) {
            String failure = null;
            List<ModelNode> steps = operation.get("steps").asList();
            for (int i = 0; i < steps.size(); i++) {
                ModelNode step = response.get("result", "step-" + (i + 1));
                if (failure != null) {
                    step.get("outcome").set("cancelled");
                    continue;
                }
                step.set(run(steps.get(i), attachments));
                if (!"success".equals(step.get("outcome").asString())) {
                    failure = step.get("failure-description").asString();
                    step.get("rolled-back").set(true);
                }
            }
            response.get("outcome").set(failure == null ? "success" : "failed");
            if (failure != null) {
                response.get("failure-description").set(failure);
                response.get("rolled-back").set(true);
            }
            return response;
        }
        try {
            ModelNode result = apply(operation, attachments);
            response.get("outcome").set("success");
            response.get("result").set(result);
        } catch (Exception e) {
            response.get("outcome").set("failed");
            response.get("failure-description").set(String.valueOf(e.getMessage()));
        }
        return response;
    }

    private ModelNode apply(ModelNode operation, OperationAttachments attachments) throws IOException {
        String name = operation.get("operation").asString();
        List<Property> address = operation.hasDefined("address") ? operation.get("address").asPropertyList()
                : Collections.<Property>emptyList();
        String type = address.isEmpty() ? "" : address.get(address.size() - 1).getName();
        boolean recursive = operation.get("recursive").asBoolean(false);
        if ("add".equals(name) && (type.equals("data-source") || type.equals("deployment"))) {
            ModelNode parent = find(address.subList(0, address.size() - 1));
            String child = address.get(address.size() - 1).getValue().asString();
            if (parent.get(type).has(child)) {
                throw new IllegalStateException("Duplicate resource " + address);
            }
            // Attributes are stored as sent, with none of the checks the real server makes on a
            // new datasource's required or unknown attributes.
            parent.get(type, child).set(type.equals("deployment") ? addDeployment(child, operation, attachments)
                    : attributes(operation));
            return new ModelNode();
        }
        ModelNode resource = find(address);
        switch (name) {
        case "read-resource":
            return view(resource, recursive);
        case "read-attribute":
            // An attribute never set fails here, while the real server answers with an undefined
            // value for any attribute the resource defines.
            if (!resource.has(operation.get("name").asString())) {
                throw new IllegalStateException("No known attribute " + operation.get("name").asString());
            }
            return resource.get(operation.get("name").asString());
        case "read-children-names": {
            ModelNode names = new ModelNode().setEmptyList();
            for (String child : children(resource, operation.get("child-type").asString()).keys()) {
                names.add(child);
            }
            return names;
        }
        case "read-children-resources": {
            ModelNode result = new ModelNode().setEmptyObject();
            for (Property child : children(resource, operation.get("child-type").asString()).asPropertyList()) {
                result.get(child.getName()).set(view(child.getValue(), recursive));
            }
            return result;
        }
        case "remove":
            if (type.equals("data-source") || type.equals("deployment")) {
                find(address.subList(0, address.size() - 1)).get(type).remove(address.get(address.size() - 1).getValue().asString());
                return new ModelNode();
            }
            break;
        case "enable":
        case "disable":
            if (type.equals("data-source")) {
                resource.get("enabled").set("enable".equals(name));
                return new ModelNode();
            }
            break;
        case "deploy":
        case "undeploy":
            if (type.equals("deployment")) {
                resource.get("enabled").set("deploy".equals(name));
                resource.remove("subsystem");
                resource.remove("subdeployment");
                if ("deploy".equals(name)) {
                    addWebContexts(resource, contents.get(resource.get("name").asString()));
                }
                return new ModelNode();
            }
            break;
        default:
            break;
        }
        // Any other operation fails in this stub, though the real server offers many more at these
        // addresses, such as write-attribute.
        throw new IllegalStateException("No operation named '" + name + "' exists at address " + address);
    }

    private ModelNode find(List<Property> address) {
        ModelNode node = model;
        for (Property element : address) {
            String child = element.getValue().asString();
            if (!node.has(element.getName()) || !node.get(element.getName()).has(child)) {
                throw new IllegalStateException("Management resource '" + address + "' not found");
            }
            node = node.get(element.getName(), child);
        }
        return node;
    }

    private static ModelNode children(ModelNode resource, String type) {
        return resource.has(type) ? resource.get(type) : new ModelNode().setEmptyObject();
    }

    /** The resource as read-resource shows it: without recursion, children by name only. */
    private static ModelNode view(ModelNode resource, boolean recursive) {
        ModelNode view = resource.clone();
        if (!recursive && view.isDefined()) {
            for (String type : view.keys()) {
                if (CHILD_TYPES.contains(type) && view.get(type).isDefined()) {
                    for (String child : view.get(type).keys()) {
                        view.get(type, child).set(new ModelNode());
                    }
                }
            }
        }
        return view;
    }

    private static ModelNode attributes(ModelNode operation) {
        ModelNode attributes = operation.clone();
        attributes.remove("operation");
        attributes.remove("address");
        if (attributes.has("operation-headers")) {
            attributes.remove("operation-headers");
        }
        return attributes;
    }

    private ModelNode addDeployment(String name, ModelNode operation, OperationAttachments attachments) throws IOException {
        int index = operation.get("content").get(0).get("input-stream-index").asInt();
        contents.put(name, IOUtils.toByteArray(attachments.getInputStreams().get(index)));
        ModelNode deployment = new ModelNode();
        deployment.get("name").set(name);
        deployment.get("runtime-name").set(operation.hasDefined("runtime-name")
                ? operation.get("runtime-name").asString() : name);
        deployment.get("enabled").set(false);
        return deployment;
    }

    /**
     * The web contexts as AS 7.1 shows a deployed archive: a war's from its WEB-INF/jboss-web.xml
     * or its name, an ear's from the web modules of its META-INF/application.xml.
     */
    private static void addWebContexts(ModelNode deployment, byte[] archive) throws IOException {
        String name = deployment.get("runtime-name").asString();
        if (name.endsWith(".ear")) {
            Document application = xml(entry(archive, "META-INF/application.xml"));
            NodeList webs = application == null ? null : application.getElementsByTagName("web");
            for (int i = 0; webs != null && i < webs.getLength(); i++) {
                String war = text((Element) webs.item(i), "web-uri");
                deployment.get("subdeployment", war, "subsystem", "web").set(web(entry(archive, war), text((Element) webs.item(i), "context-root"), war));
            }
        } else {
            deployment.get("subsystem", "web").set(web(archive, null, name));
        }
    }

    private static ModelNode web(byte[] war, String contextRoot, String warName) throws IOException {
        Document jbossWeb = xml(entry(war, "WEB-INF/jboss-web.xml"));
        if (contextRoot == null && jbossWeb != null) {
            contextRoot = text(jbossWeb.getDocumentElement(), "context-root");
        }
        if (contextRoot == null) {
            contextRoot = StringUtils.removeEnd(warName, ".war");
        }
        ModelNode web = new ModelNode();
        web.get("context-root").set("/" + StringUtils.removeStart(contextRoot, "/"));
        String virtualHost = jbossWeb == null ? null : text(jbossWeb.getDocumentElement(), "virtual-host");
        if (virtualHost != null) {
            web.get("virtual-host").set(virtualHost);
        }
        return web;
    }

    /** The file at this path of an enabled deployment's web context, or null. */
    private synchronized byte[] serve(String path) throws IOException {
        // Each web context's archive, by its context root ending in "/"; the first of a root wins.
        Map<String, byte[]> webs = new HashMap<>();
        if (model.hasDefined("deployment")) {
            for (Property deployment : model.get("deployment").asPropertyList()) {
                ModelNode value = deployment.getValue();
                if (!value.get("enabled").asBoolean()) {
                    continue;
                }
                byte[] archive = contents.get(deployment.getName());
                if (value.has("subsystem")) {
                    webs.putIfAbsent(prefix(value), archive);
                }
                for (Property sub : value.has("subdeployment") ? value.get("subdeployment").asPropertyList()
                        : Collections.<Property>emptyList()) {
                    webs.putIfAbsent(prefix(sub.getValue()), entry(archive, sub.getName()));
                }
            }
        }
        // Contexts are chosen by path alone and the matching archive entry is sent as raw bytes.
        // The real web subsystem also matches the request's host against a virtual host and runs
        // the application's servlets and pages.
        String best = null;
        for (String prefix : webs.keySet()) {
            if (path.startsWith(prefix) && (best == null || best.length() < prefix.length())) {
                best = prefix;
            }
        }
        return best == null ? null : entry(webs.get(best), path.substring(best.length()));
    }

    private static String prefix(ModelNode deployment) {
        return StringUtils.removeEnd(deployment.get("subsystem", "web", "context-root").asString(), "/") + "/";
    }

    public static byte[] entry(byte[] zip, String name) throws IOException {
        if (zip == null) {
            return null;
        }
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                if (entry.getName().equals(name)) {
                    return IOUtils.toByteArray(in);
                }
            }
        }
        return null;
    }

    private static Document xml(byte[] bytes) throws IOException {
        if (bytes == null) {
            return null;
        }
        try (InputStream in = new ByteArrayInputStream(bytes)) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static String text(Element element, String tag) {
        NodeList nodes = element.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
