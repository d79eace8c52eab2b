/*
 * Reads and changes a JBoss-style application server through its management API: deployments,
 * datasources, security domains, system properties, memory and pool statistics, and the server's
 * HTTP address. Each model operation is built as a ModelNode request and sent through the private
 * execute pair, which returns the result child on success and throws CliException otherwise.
 * Deployment changes instead run as ServerDeploymentManager plans awaited up to a fixed wait, and
 * their failures go into a per-instance error list rather than being thrown. The enable, disable
 * and modify methods read server-state afterwards and issue a reload when it reports
 * reload-required. One client serves the whole life of the object, and the object also keeps a
 * cached root model and web URI until close releases the client.
 */
package br.com.zalleto.instalador.util.cli;

import br.com.zalleto.instalador.util.enums.Status;
import br.com.zalleto.instalador.vo.DatasourceVO;
import br.com.zalleto.instalador.vo.DeployVO;
import br.com.zalleto.instalador.vo.HeapVO;
import br.com.zalleto.instalador.vo.JBossVO;
import br.com.zalleto.instalador.vo.JdbcDriverVO;
import br.com.zalleto.instalador.vo.MemoriaVO;
import br.com.zalleto.instalador.vo.PoolStatisticsVO;
import br.com.zalleto.instalador.vo.SecurityDomainVO;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.RealmCallback;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jboss.as.controller.client.ModelControllerClient;
import org.jboss.as.controller.client.Operation;
import org.jboss.as.controller.client.OperationBuilder;
import org.jboss.as.controller.client.helpers.standalone.DeploymentAction;
import org.jboss.as.controller.client.helpers.standalone.DeploymentPlan;
import org.jboss.as.controller.client.helpers.standalone.DeploymentPlanBuilder;
import org.jboss.as.controller.client.helpers.standalone.ServerDeploymentActionResult;
import org.jboss.as.controller.client.helpers.standalone.ServerDeploymentManager;
import org.jboss.as.controller.client.helpers.standalone.ServerDeploymentPlanResult;
import org.jboss.as.controller.client.helpers.standalone.ServerUpdateActionResult;
import org.jboss.as.protocol.StreamUtils;
import org.jboss.dmr.ModelNode;

/**
 * Holds one management client plus lazily filled caches and an error list. State left by one call,
 * such as collected errors or the cached URI, is visible to every later call on the same instance.
 */
public class JBossCli implements Closeable {

    private static final Logger logger = Logger.getLogger(JBossCli.class);

    /**
     * Wait in milliseconds for each deployment plan's Future (60000 ms, that is 60 seconds).
     */
    private static final long DEFAULT_TIMEOUT = 60000L;

    // configura o tempo de espera para o deploy do jboss
    private final long timeout = DEFAULT_TIMEOUT;

    /**
     * Parameter keys and operation names of the management model, reused to build the ModelNode
     * requests below.
     */
    private static final String RECURSIVE = "recursive";
    private static final String INCLUDE_RUNTIME = "include-runtime";
    private static final String SUBDEPLOYMENT = "subdeployment";
    private static final String SUBSYSTEM = "subsystem";
    private static final String READ_ATTRIBUTE_OPERATION = "read-attribute";
    private static final String READ_RESOURCE_OPERATION = "read-resource";
    private static final String READ_CHILDREN_NAMES = "read-children-names";
    private static final String READ_CHILDREN_RESOURCES = "read-children-resources";
    /**
     * WEB is the subsystem key under a deployment that holds its context-root. NAME is the key
     * that read-attribute uses to pick an attribute.
     */
    private static final String WEB = "web";
    private static final String NAME = "name";
    /**
     * These suffixes decide how context roots are extracted. The match is case-sensitive, so a
     * name such as "APP.WAR" matches neither suffix.
     */
    private static final String POSTFIX_WEB = ".war";
    private static final String POSTFIX_EAR = ".ear";

    /**
     * Credentials that the constructor's callback handler hands to the server whenever
     * authentication asks for a name or a password.
     */
    protected static final String ZALLETO_JBOSS_USERNAME = "jboss-admin";
    protected static final String ZALLETO_JBOSS_PASSWORD = "CHANGE_ME";

    /**
     * Filled by getWebUri on first use and never reset afterwards. Binding changes made on the
     * server later are not seen by this instance.
     */
    private URI webUri;

    /**
     * Full recursive read of the root model, loaded on demand by readRootNode. getBinding reads
     * the socket-binding group from it, so it must be loaded first, which getWebUri ensures.
     */
    private ModelNode rootNode = null;
    /**
     * The single client behind every request and every deployment manager this class creates.
     * close releases it.
     */
    private final ModelControllerClient client;
    /**
     * Created lazily by getErrors, which is the only way the rest of the class reaches it.
     */
    private List<Throwable> errors;

    /**
     * Resolves the host name and builds the client with an authentication handler. An unresolvable
     * host surfaces as a CliException that wraps the UnknownHostException.
     */
    public JBossCli(final String servidor, final int porta) throws CliException {
        try {
            // Answers the callbacks the server sends during authentication. Callback types other
            // than realm, name and password are skipped silently; no UnsupportedCallbackException
            // is thrown for them.
            final CallbackHandler authCallback = new CallbackHandler() {
                @Override
                public void handle(final Callback[] callbacks) throws IOException, UnsupportedCallbackException {
                    for (Callback callback : callbacks) {
                        if (callback instanceof RealmCallback) {
                            RealmCallback realmCallback = (RealmCallback) callback;
                            // Accepts the realm the server proposes instead of naming one.
                            realmCallback.setText(realmCallback.getDefaultText());
                        } else if (callback instanceof NameCallback) {
                            NameCallback userNameCallback = (NameCallback) callback;
                            userNameCallback.setName(ZALLETO_JBOSS_USERNAME);
                        } else if (callback instanceof PasswordCallback) {
                            PasswordCallback passwordCallback = (PasswordCallback) callback;
                            passwordCallback.setPassword(ZALLETO_JBOSS_PASSWORD.toCharArray());
                        }
                    }
                }
            };
            this.client = ModelControllerClient.Factory.create(InetAddress.getByName(servidor), porta, authCallback);
        } catch (UnknownHostException e) {
            throw new CliException(e);
        }
    }

    /**
     * Sends add at address system-property=key with the given value and discards the result. A
     * failed outcome throws CliException from execute, unless the failure text contains
     * "duplicate".
     */
    public void createSystemProperty(String key, String value) throws CliException {
        final ModelNode address = new ModelNode();
        address.add("system-property", key);
        final ModelNode operation = new ModelNode();
        operation.get("operation").set("add");
        operation.get("address").set(address);
        operation.get("value").set(value);
        execute(operation).asString();
    }

    /**
     * Reads every deployment and its attributes in one read-children-resources call. It then
     * issues one extra recursive read-resource per deployment through getContextsNames, so n
     * deployments cost n+1 requests. Returns the immutable empty list when the response is
     * undefined.
     */
    public List<DeployVO> getDeployments() throws CliException {
        final ModelNode request = new ModelNode();
        request.get("operation").set(READ_CHILDREN_RESOURCES);
        request.get("child-type").set("deployment");
        request.get(RECURSIVE).set(true);

        final ModelNode response = execute(request);
        if (!response.isDefined()) {
            return Collections.EMPTY_LIST;
        }

        final List<DeployVO> deployVOList = new ArrayList<>();
        // Each element is a property: its name is the deployment name and its value holds
        // attributes such as enabled and runtime-name.
        for (final ModelNode deployment : response.asList()) {
            final DeployVO deployVO = new DeployVO();
            deployVO.setName(deployment.asProperty().getName());
            ModelNode dataValues = deployment.asProperty().getValue();
            deployVO.setEnabled(dataValues.get("enabled").asBoolean());
            deployVO.setRuntimeName(dataValues.get("runtime-name").asString());
            // Stays null for a deployment whose name ends in neither .war nor .ear, for example a
            // .jar.
            deployVO.setContexts(getContextsNames(deployment.asProperty().getName()));
            deployVOList.add(deployVO);
        }
        return deployVOList;
    }

    /**
     * Lighter than getDeployments, because read-children-names returns only the names, as string
     * nodes. Returns an immutable empty set when the response is undefined and a mutable HashSet
     * otherwise.
     */
    private Set<String> getDeploymentNames() throws CliException {
        final ModelNode op = new ModelNode();
        op.get("operation").set(READ_CHILDREN_NAMES);
        op.get("child-type").set("deployment");

        final ModelNode result = execute(op);

        final Set<String> names = new HashSet<>();
        if (!result.isDefined()) {
            return Collections.emptySet();
        }

        for (final ModelNode deployment : result.asList()) {
            names.add(deployment.asString());
        }
        return names;
    }

    /**
     * Faz o undeploy e remove o deployment ativo e, em seguida, adiciona e faz
     * o deploy do novo arquivo.
     *
     * @param activeDeploy deployment antigo
     * @param newDeploy novo deployment
     */
    public Status selfDeployment(String activeDeploy, File newDeploy) throws CliException {
        // Starts as SUCCESS and is overwritten by each failing action, so when several actions
        // fail the last one in plan order decides the returned status.
        Status status = Status.SUCCESS;
        // Wraps the shared client. The manager is created per call and is not closed here.
        final ServerDeploymentManager manager = ServerDeploymentManager.Factory.create(this.client);
        final DeploymentPlanBuilder builder = manager.newDeploymentPlan();

        DeploymentPlan plan;
        try {
            // One plan with four ordered actions: the old deployment is undeployed and removed
            // before the new file is uploaded and deployed under its own file name. For example,
            // activeDeploy "app-1.war" and file "app-2.war" leave only "app-2.war" deployed.
            // Uploading reads the file, which is why IOException is caught.
            plan = builder
                    .undeploy(activeDeploy)
                    .remove(activeDeploy)
                    .add(newDeploy)
                    .deploy(newDeploy.getName())
                    .build();
        } catch (IOException e) {
            throw new CliException(e);
        }
        // A plan that comes back null stops the method with an IllegalStateException before
        // anything is sent.
        if (plan == null) {
            throw new IllegalStateException("A\ufffd\ufffdo Inv\ufffdlida");
        }

        // An empty plan is not sent, and the method returns SUCCESS.
        if (plan.getDeploymentActions().size() > 0) {
            try {
                final Future<ServerDeploymentPlanResult> future = manager.execute(plan);
                // Blocks for at most timeout milliseconds. On timeout the plan may still be
                // running on the server, because the Future is not cancelled, while this method
                // reports FAILED.
                final ServerDeploymentPlanResult planResult = future.get(timeout, TimeUnit.MILLISECONDS);
                for (DeploymentAction deploymentAction : plan.getDeploymentActions()) {
                    // Looks up each action's outcome by its id, so the results are read in the
                    // order the actions were added.
                    ServerDeploymentActionResult actionResult = planResult.getDeploymentActionResult(deploymentAction.getId());
                    ServerUpdateActionResult.Result result = actionResult.getResult();
                    // Result values without a case, such as a successful execution, leave status
                    // as it is.
                    switch (result) {
                        case CONFIGURATION_MODIFIED_REQUIRES_RESTART: {
                            // Keeps the action's deployment exception in the shared error list, so
                            // callers can inspect the cause after the method returns.
                            getErrors().add(actionResult.getDeploymentException());
                            status = Status.CONFIGURATION_MODIFIED_REQUIRES_RESTART;
                            break;
                        }
                        case FAILED: {
                            getErrors().add(actionResult.getDeploymentException());
                            status = Status.FAILED;
                            break;
                        }
                        case ROLLED_BACK: {
                            getErrors().add(actionResult.getDeploymentException());
                            status = Status.ROLLED_BACK;
                            break;
                        }
                        case NOT_EXECUTED: {
                            getErrors().add(actionResult.getDeploymentException());
                            status = Status.NOT_EXECUTED;
                            break;
                        }
                    }
                }
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                // A failed wait is logged, recorded in the error list and reported as FAILED
                // instead of being thrown.
                logger.error(e);
                getErrors().add(e);
                status = Status.FAILED;
            }
        }
        return status;
    }

    /**
     * Same run-and-inspect loop as selfDeployment, but without a Status. Problems go only into
     * getErrors(), so callers of undeploy, removeDeploy and deploy must check that list to learn
     * about failures. An empty plan is skipped.
     */
    private void executePlan(final ServerDeploymentManager manager, final DeploymentPlan plan) {
        if (plan.getDeploymentActions().size() > 0) {
            try {
                final Future<ServerDeploymentPlanResult> future = manager.execute(plan);
                final ServerDeploymentPlanResult planResult = future.get(timeout, TimeUnit.MILLISECONDS);
                for (DeploymentAction deploymentAction : plan.getDeploymentActions()) {
                    ServerDeploymentActionResult actionResult = planResult.getDeploymentActionResult(deploymentAction.getId());
                    ServerUpdateActionResult.Result result = actionResult.getResult();
                    switch (result) {
                        case CONFIGURATION_MODIFIED_REQUIRES_RESTART:
                        case FAILED:
                        case ROLLED_BACK:
                        case NOT_EXECUTED:
                            getErrors().add(actionResult.getDeploymentException());
                            break;
                    }
                }
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                logger.error(e);
                getErrors().add(e);
            }
        }
    }

    /**
     * Stops the named deployment with a single undeploy action; the deployment's content is not
     * removed.
     */
    public void undeploy(String deploymentname) {
        final ServerDeploymentManager manager = ServerDeploymentManager.Factory.create(this.client);
        final DeploymentPlanBuilder builder = manager.newDeploymentPlan();
        DeploymentPlan undeployplan = builder.undeploy(deploymentname).build();
        executePlan(manager, undeployplan);
    }

    /**
     * Removes the named deployment's content in a plan that has no undeploy step.
     */
    public void removeDeploy(String deploymentname) {
        final ServerDeploymentManager manager = ServerDeploymentManager.Factory.create(this.client);
        final DeploymentPlanBuilder builder = manager.newDeploymentPlan();
        DeploymentPlan removeplan = builder.remove(deploymentname).build();
        executePlan(manager, removeplan);
    }

    /**
     * Case-insensitive substring match over all deployment names. For example, base "app" removes
     * "myapp-1.0.war" and "App.ear" but not "web.war". An empty base name matches, and therefore
     * removes, every deployment.
     */
    private void removeDeployFromBaseName(String deploymentbasename) throws CliException {
        Set<String> deploymentNames = this.getDeploymentNames();
        for (String name : deploymentNames) {
            if (name.toLowerCase().contains(deploymentbasename.toLowerCase())) {
                this.removeDeploy(name);
            }
        }
    }

    /**
     * Removes every deployment matching the base name before uploading, so a new version under a
     * different file name does not sit beside the old one. Add and deploy then run as two separate
     * plans, each awaited up to the timeout. Their failures go to getErrors() and are not thrown;
     * only the upload's IOException becomes a CliException.
     */
    public void deploy(File deployment, String deploymentbasename) throws CliException {
        this.removeDeployFromBaseName(deploymentbasename);
        ServerDeploymentManager manager = ServerDeploymentManager.Factory.create(this.client);
        final DeploymentPlanBuilder builder = manager.newDeploymentPlan();
        try {
            DeploymentPlan addplan = builder.add(deployment).build();
            this.executePlan(manager, addplan);
            DeploymentPlan deployplan = builder.deploy(deployment.getName()).build();
            this.executePlan(manager, deployplan);
        } catch (IOException ex) {
            throw new CliException(ex);
        }

    }

    /**
     * archive must be a File for ADD, REPLACE and FULL_REPLACE, and a String name for DEPLOY,
     * UNDEPLOY, REDEPLOY and REMOVE. Any non-File value is cast to String, so an object of another
     * type raises ClassCastException.
     */
    @Deprecated
    public Status doDeploymentAction(Object archive, DeploymentAction.Type action) throws CliException {
        Status status = Status.SUCCESS;
        final ServerDeploymentManager manager = ServerDeploymentManager.Factory.create(this.client);
        final DeploymentPlanBuilder builder = manager.newDeploymentPlan();

        File deploy = null;
        String deployName = null;
        if (archive instanceof File) {
            deploy = (File) archive;
        } else {
            deployName = (String) archive;
        }

        DeploymentPlan plan;
        try {
            // REPLACE uploads the file and deploys it under its file name. FULL_REPLACE replaces
            // content of the same name and redeploys it. REMOVE undeploys before removing.
            switch (action) {
                case ADD: {
                    plan = builder.add(deploy).build();
                    break;
                }
                case DEPLOY: {
                    plan = builder.deploy(deployName).build();
                    break;
                }
                case REPLACE: {
                    plan = builder.add(deploy).deploy(deploy.getName()).build();
                    break;
                }
                case FULL_REPLACE: {
                    plan = builder.replace(deploy).redeploy(deploy.getName()).build();
                    break;
                }
                case UNDEPLOY: {
                    plan = builder.undeploy(deployName).build();
                    break;
                }
                case REDEPLOY: {
                    plan = builder.redeploy(deployName).build();
                    break;
                }
                case REMOVE: {
                    plan = builder.undeploy(deployName).remove(deployName).build();
                    break;
                }
                // An action type without a case leaves plan null, which leads to the
                // IllegalStateException below.
                default: {
                    plan = null;
                    status = Status.NOT_EXECUTED;
                    break;
                }
            }
        } catch (IOException e) {
            throw new CliException(e);
        }
        if (plan == null) {
            throw new IllegalStateException("A\ufffd\ufffdo Inv\ufffdlida: " + action);
        }

        // The wait, the status mapping and the error collection follow the same rules as in
        // selfDeployment.
        if (plan.getDeploymentActions().size() > 0) {
            try {
                final Future<ServerDeploymentPlanResult> future = manager.execute(plan);
                final ServerDeploymentPlanResult planResult = future.get(timeout, TimeUnit.MILLISECONDS);
                for (DeploymentAction deploymentAction : plan.getDeploymentActions()) {
                    ServerDeploymentActionResult actionResult = planResult.getDeploymentActionResult(deploymentAction.getId());
                    ServerUpdateActionResult.Result result = actionResult.getResult();
                    switch (result) {
                        case CONFIGURATION_MODIFIED_REQUIRES_RESTART: {
                            getErrors().add(actionResult.getDeploymentException());
                            status = Status.CONFIGURATION_MODIFIED_REQUIRES_RESTART;
                            break;
                        }
                        case FAILED: {
                            getErrors().add(actionResult.getDeploymentException());
                            status = Status.FAILED;
                            break;
                        }
                        case ROLLED_BACK: {
                            getErrors().add(actionResult.getDeploymentException());
                            status = Status.ROLLED_BACK;
                            break;
                        }
                        case NOT_EXECUTED: {
                            getErrors().add(actionResult.getDeploymentException());
                            status = Status.NOT_EXECUTED;
                            break;
                        }
                    }
                }
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                logger.error(e);
                getErrors().add(e);
                status = Status.FAILED;
            }
        }
        return status;
    }

    /**
     * No address is set, so the reload is sent to the root of the model and applies to the whole
     * server.
     */
    public void reloadConfiguration() throws CliException {
        final ModelNode request = new ModelNode();
        request.get("operation").set("reload");
        this.execute(request);
    }

    /**
     * Removes data-source=name under the datasources subsystem. An unknown name yields a
     * CliException from execute.
     */
    public void removeDatasource(String datasourceName) throws CliException {
        final ModelNode request = new ModelNode();
        request.get("operation").set("remove");
        request.get("address").add(SUBSYSTEM, "datasources");
        request.get("address").add("data-source", datasourceName);
        this.execute(request);
    }

    /**
     * The server's test result is discarded. A failing connection test surfaces only as a
     * CliException from execute.
     */
    public void testConnectionPool(String datasourceName) throws CliException {
        final ModelNode request = new ModelNode();
        request.get("operation").set("test-connection-in-pool");
        request.get("address").add(SUBSYSTEM, "datasources");
        request.get("address").add("data-source", datasourceName);
        this.execute(request);
    }

    /**
     * persistent=true keeps the enabled state in the configuration, not only at runtime. After the
     * change, one extra server-state read decides whether a reload is sent.
     */
    public void enableDatasource(String datasourceName) throws CliException {
        final ModelNode request = new ModelNode();
        request.get("operation").set("enable");
        request.get("persistent").set(true);
        request.get("address").add(SUBSYSTEM, "datasources");
        request.get("address").add("data-source", datasourceName);
        this.execute(request);
        //deve ser feito o reload apenas se for necessario
        if (this.getServerState().equals("reload-required")) {
            this.reloadConfiguration();
        }
    }

    /**
     * allow-resource-service-restart=true lets the server restart the datasource's service in
     * place. The state check below still reloads if the server asks for it.
     */
    public void disableDatasource(String datasourceName) throws CliException {
        final ModelNode request = new ModelNode();
        request.get("operation").set("disable");
        request.get("allow-resource-service-restart").set(true);
        request.get("address").add(SUBSYSTEM, "datasources");
        request.get("address").add("data-source", datasourceName);
        this.execute(request);
        //deve ser feito o reload apenas se for necessario
        if (this.getServerState().equals("reload-required")) {
            this.reloadConfiguration();
        }
    }

    /**
     * Removes security-domain=name from the security subsystem. An unknown name yields a
     * CliException from execute.
     */
    public void removeSecurityDomain(String securityDomainName) throws CliException {
        final ModelNode request = new ModelNode();
        request.get("operation").set("remove");
        request.get("address").add(SUBSYSTEM, "security");
        request.get("address").add("security-domain", securityDomainName);
        this.execute(request);
    }

    /**
     * Builds, without sending it, one composite request with two ordered steps. The first step
     * adds the domain with cache-type default. The second adds its classic authentication with a
     * single login module. The password passes through encode; the username is used unchanged.
     * Being static, it needs no connection.
     */
    public static ModelNode createAddSecurityDomain(SecurityDomainVO securityDomainVO) throws CliException {

        ModelNode addDomain = new ModelNode();
        addDomain.get("operation").set("add");
        addDomain.get("address").add(SUBSYSTEM, "security").add("security-domain", securityDomainVO.getName());
        addDomain.get("cache-type").set("default");

        ModelNode addDomainContent = new ModelNode();
        addDomainContent.get("operation").set("add");
        // Addresses the same domain as the first step with authentication=classic nested under it,
        // so it relies on the domain step running earlier in the composite.
        addDomainContent.get("address").add(SUBSYSTEM, "security").add("security-domain", securityDomainVO.getName()).add("authentication", "classic");
        // get creates the login-modules entry inside addDomainContent, so modules added to this
        // node become part of the step.
        ModelNode loginModules = addDomainContent.get("login-modules");

        final ModelNode remotingModule = new ModelNode();
        remotingModule.get("code").set(securityDomainVO.getLoginModule());
        remotingModule.get("flag").set(securityDomainVO.getFlag());
        // get likewise creates module-options inside remotingModule, so the options set below land
        // in the module.
        final ModelNode moduleOptions = remotingModule.get("module-options");

        final String password = encode(securityDomainVO.getPassword());
        moduleOptions.get("password").set(password);
        moduleOptions.get("username").set(securityDomainVO.getUsername());
        loginModules.add(remotingModule);

        return createCompositeOp(Arrays.asList(addDomain, addDomainContent));
    }

    /**
     * Wraps the given operations as steps of one composite at the empty address, keeping the
     * collection's order as the step order.
     */
    private static ModelNode createCompositeOp(final Collection<ModelNode> operations) {
        final ModelNode composite = new ModelNode();
        composite.get("operation").set("composite");
        composite.get("address").setEmptyList();
        final ModelNode steps = composite.get("steps");
        for (ModelNode current : operations) {
            steps.add(current);
        }

        return composite;
    }

    /**
     * Sends both steps as one composite request, so the domain and its authentication are applied
     * together or the request fails as a whole.
     */
    public void createSecurityDomain(SecurityDomainVO securityDomainVO) throws CliException {
        this.execute(createAddSecurityDomain(securityDomainVO));
    }

    /**
     * One add request carrying every attribute. Authentication is either a security domain or a
     * user name and password, never both. pool-name is set to the datasource name. Pool sizes of
     * zero or less and a null check SQL are left out of the request.
     */
    public void createDatasource(DatasourceVO datasourceVO) throws CliException {
        final ModelNode request = new ModelNode();
        request.get("operation").set("add");
        request.get("address").add(SUBSYSTEM, "datasources");
        request.get("address").add("data-source", datasourceVO.getDatasourceName());

        request.get("jndi-name").set(datasourceVO.getJndiName());
        request.get("connection-url").set(datasourceVO.getConnectionUrl());
        request.get("driver-class").set(datasourceVO.getDriverClass());
        request.get("driver-name").set(datasourceVO.getDriverName());

        if (datasourceVO.isUseSecurityDomain()) {
            request.get("security-domain").set(datasourceVO.getSecurityDomain());
        } else {
            request.get("user-name").set(datasourceVO.getUserName());
            request.get("password").set(datasourceVO.getPassword());
        }
        request.get("pool-name").set(datasourceVO.getDatasourceName());

        request.get("transaction-isolation").set(datasourceVO.getTransactionIsolation());

        if (datasourceVO.getMinPoolSize() > 0) {
            request.get("min-pool-size").set(datasourceVO.getMinPoolSize());
        }
        if (datasourceVO.getMaxPoolSize() > 0) {
            request.get("max-pool-size").set(datasourceVO.getMaxPoolSize());
        }

        request.get("jta").set(datasourceVO.isUseJta());
        request.get("use-ccm").set(datasourceVO.isUseCcm());
        request.get("pool-prefill").set(datasourceVO.isPrefill());
        if (datasourceVO.getCheckValidConnectionSql() != null) {
            request.get("check-valid-connection-sql").set(datasourceVO.getCheckValidConnectionSql());
        }
        request.get("enabled").set(datasourceVO.isEnabled());
        this.execute(request);
    }

    /**
     * Replaces the domain's whole login-modules list with one module built from the VO. The list
     * is placed under both "login-modules" and "value", and write-attribute takes the new value
     * from "value". The password is sent exactly as the VO holds it, so modifySecurityDomain
     * encodes it beforehand when asked.
     */
    private void writeSecurityDomainLoginModuleAttribute(SecurityDomainVO securityDomain) throws CliException {
        final ModelNode request = new ModelNode();
        request.get("operation").set("write-attribute");
        request.get("address").add(SUBSYSTEM, "security");

        request.get("address").add("security-domain", securityDomain.getName());
        // The authentication segment comes from the VO, for example "classic", unlike
        // createAddSecurityDomain, which always uses classic.
        request.get("address").add("authentication", securityDomain.getAuthentication());

        request.get("name").set("login-modules");

        final ModelNode list = new ModelNode();
        final ModelNode loginModules = new ModelNode();
        loginModules.get("flag").set(securityDomain.getFlag());
        loginModules.get("code").set(securityDomain.getLoginModule());

        final ModelNode moduleOptions = loginModules.get("module-options");
        moduleOptions.get("password").set(securityDomain.getPassword());
        moduleOptions.get("username").set(securityDomain.getUsername());

        list.add(loginModules);
        request.get("login-modules").set(list);
        request.get("value").set(list);
        this.execute(request);
    }

    /**
     * Writes one datasource attribute. Only String, Integer and Boolean values are placed in the
     * request; for any other type, null included, the request is sent without a value.
     */
    private void writeDsAttribute(String datasourceName, String attributeName, Object attributeValue) throws CliException {
        final ModelNode request = new ModelNode();
        request.get("operation").set("write-attribute");
        request.get("address").add(SUBSYSTEM, "datasources");
        request.get("address").add("data-source", datasourceName);
        request.get("name").set(attributeName);
        if (attributeValue instanceof String) {
            request.get("value").set((String) attributeValue);
        } else if (attributeValue instanceof Integer) {
            request.get("value").set((int) attributeValue);
        } else if (attributeValue instanceof Boolean) {
            request.get("value").set((boolean) attributeValue);
        }
        this.execute(request);
    }

    /**
     * Clears an attribute so it no longer has a value. Used when switching between user/password
     * and security-domain authentication.
     */
    private void undefineDsAttribute(String datasourceName, String attributeName) throws CliException {
        final ModelNode request = new ModelNode();
        request.get("operation").set("undefine-attribute");
        request.get("address").add(SUBSYSTEM, "datasources");
        request.get("address").add("data-source", datasourceName);
        request.get("name").set(attributeName);
        this.execute(request);
    }

    /**
     * Writes only when the login module, username or password differ, and these are compared
     * through oldSd's values, so those must be non-null. When getChangePassword is true, the new
     * password is encoded and stored back into newSd itself, so the caller's object holds the
     * encoded form afterwards. A reload follows only if the server asks for it.
     */
    public void modifySecurityDomain(SecurityDomainVO newSd, SecurityDomainVO oldSd) throws CliException {

        if (!oldSd.getLoginModule().equals(newSd.getLoginModule())
                || !oldSd.getUsername().equals(newSd.getUsername())
                || !oldSd.getPassword().equals(newSd.getPassword())) {

            if (newSd.getChangePassword()) {
                newSd.setPassword(encode(newSd.getPassword()));
            }
            this.writeSecurityDomainLoginModuleAttribute(newSd);
        }
        //deve ser feito o reload apenas se for necessario
        if (this.getServerState().equals("reload-required")) {
            this.reloadConfiguration();
        }
    }

    /**
     * Compares old and new field by field and sends one write-attribute per changed field,
     * addressed by the old datasource name. The writes are separate requests, so a failure midway
     * leaves the earlier writes applied. It ends with a reload only if the server reports
     * reload-required.
     */
    public void modifyDatasource(DatasourceVO newDS, DatasourceVO oldDS) throws CliException {

        // The old connection URL must be non-null. Transaction isolation goes through
        // Objects.equals, which accepts nulls on either side.
        if (!oldDS.getConnectionUrl().equals(newDS.getConnectionUrl())) {
            this.writeDsAttribute(oldDS.getDatasourceName(), "connection-url", newDS.getConnectionUrl());
        }

        if (!Objects.equals(oldDS.getTransactionIsolation(), newDS.getTransactionIsolation())) {
            this.writeDsAttribute(oldDS.getDatasourceName(), "transaction-isolation", newDS.getTransactionIsolation());
        }

        if (oldDS.isUseJta() != newDS.isUseJta()) {
            this.writeDsAttribute(oldDS.getDatasourceName(), "jta", newDS.isUseJta());
        }

        if (oldDS.isUseCcm() != newDS.isUseCcm()) {
            this.writeDsAttribute(oldDS.getDatasourceName(), "use-ccm", newDS.isUseCcm());
        }

        if (oldDS.isPrefill() != newDS.isPrefill()) {
            this.writeDsAttribute(oldDS.getDatasourceName(), "pool-prefill", newDS.isPrefill());
        }

        // Written only when the new value is non-null and differs from the old one. For example,
        // null to "select 1" writes, while "select 1" to null writes nothing.
        if ((oldDS.getCheckValidConnectionSql() == null && newDS.getCheckValidConnectionSql() != null)
                || (oldDS.getCheckValidConnectionSql() != null && newDS.getCheckValidConnectionSql() != null
                && !oldDS.getCheckValidConnectionSql().equals(newDS.getCheckValidConnectionSql()))) {

            this.writeDsAttribute(oldDS.getDatasourceName(), "check-valid-connection-sql", newDS.getCheckValidConnectionSql());
        }

        // Any difference is written, including a drop to zero. For example, 5 to 0 sends
        // min-pool-size 0 as an Integer, although createDatasource would leave a zero out.
        if (oldDS.getMinPoolSize() != newDS.getMinPoolSize()) {
            this.writeDsAttribute(oldDS.getDatasourceName(), "min-pool-size", newDS.getMinPoolSize());
        }

        if (oldDS.getMaxPoolSize() != newDS.getMaxPoolSize()) {
            this.writeDsAttribute(oldDS.getDatasourceName(), "max-pool-size", newDS.getMaxPoolSize());
        }

        // When the authentication mode flips, the attributes of the old mode are undefined before
        // those of the new mode are written.
        if (oldDS.isUseSecurityDomain() != newDS.isUseSecurityDomain()) {
            if (newDS.isUseSecurityDomain()) {
                //desfinir attribute username
                this.undefineDsAttribute(oldDS.getDatasourceName(), "user-name");
                //desfinir attribute password
                this.undefineDsAttribute(oldDS.getDatasourceName(), "password");
                //definir attribute security-domain
                this.writeDsAttribute(oldDS.getDatasourceName(), "security-domain", newDS.getSecurityDomain());
            } else {
                //desfinir attribute security-domain
                this.undefineDsAttribute(oldDS.getDatasourceName(), "security-domain");
                //definir attribute username
                this.writeDsAttribute(oldDS.getDatasourceName(), "user-name", newDS.getUserName());
                //definir attribute password
                this.writeDsAttribute(oldDS.getDatasourceName(), "password", newDS.getPassword());
            }
        }

        // With the mode unchanged, only that mode's values are compared, and their old values must
        // be non-null for equals.
        if (oldDS.isUseSecurityDomain() == newDS.isUseSecurityDomain()) {
            if (newDS.isUseSecurityDomain()) {
                if (!oldDS.getSecurityDomain().equals(newDS.getSecurityDomain())) {
                    this.writeDsAttribute(oldDS.getDatasourceName(), "security-domain", newDS.getSecurityDomain());
                }
            } else {
                if (!oldDS.getUserName().equals(newDS.getUserName())) {
                    this.writeDsAttribute(oldDS.getDatasourceName(), "user-name", newDS.getUserName());
                }
                if (!oldDS.getPassword().equals(newDS.getPassword())) {
                    this.writeDsAttribute(oldDS.getDatasourceName(), "password", newDS.getPassword());
                }
            }
        }

        //deve ser feito o reload apenas se for necessario
        if (this.getServerState().equals("reload-required")) {
            this.reloadConfiguration();
        }
    }

    /**
     * Exact, case-sensitive match over the result of getSecurityDomains. A null or empty name is
     * rejected before any request is sent.
     */
    public boolean checkIfSecurityDomainExists(String name) throws CliException {
        if (StringUtils.isEmpty(name)) {
            throw new IllegalArgumentException("Informe o Nome do Security Domain");
        }

        final List<SecurityDomainVO> securityDomains = this.getSecurityDomains();
        for (SecurityDomainVO securityDomainVO : securityDomains) {
            if (name.equals(securityDomainVO.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A non-recursive read is enough because only child names are needed. Each data-source entry
     * is a property whose name is compared exactly, so "ExampleDS" does not match "exampleds",
     * unlike getDatasource.
     */
    public boolean checkIfDatasourceExists(String name) throws CliException {
        final ModelNode request = new ModelNode();
        request.get("operation").set(READ_RESOURCE_OPERATION);
        request.get(RECURSIVE).set(false);
        request.get("address").add(SUBSYSTEM, "datasources");
        final ModelNode response = execute(request);
        final ModelNode datasources = response.get("data-source");
        if (datasources.isDefined()) {

            for (final ModelNode dataSource : datasources.asList()) {
                String dataSourceName = dataSource.asProperty().getName();
                if (dataSourceName.equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns null, not an empty list, when the response is undefined. Absent text fields become
     * null, the version numbers 0 and jdbc-compliant false.
     */
    public List<JdbcDriverVO> getJDbcDrivers() throws CliException {
        List<JdbcDriverVO> driverVOList = null;

        final ModelNode request = new ModelNode();
        request.get("operation").set("installed-drivers-list");
        request.get("address").add(SUBSYSTEM, "datasources");
        final ModelNode response = execute(request);
        if (response.isDefined()) {
            driverVOList = new ArrayList<>();
            for (final ModelNode driver : response.asList()) {
                JdbcDriverVO driverVO = new JdbcDriverVO();
                driverVO.setDriverName(driver.get("driver-name").isDefined() ? driver.get("driver-name").asString() : null);
                driverVO.setDeploymentName(driver.get("deployment-name").isDefined() ? driver.get("deployment-name").asString() : null);
                driverVO.setModuleName(driver.get("driver-module-name").isDefined() ? driver.get("driver-module-name").asString() : null);
                driverVO.setModuleSlot(driver.get("module-slot").isDefined() ? driver.get("module-slot").asString() : null);
                driverVO.setDatasourceClassName(driver.get("driver-datasource-class-name").isDefined() ? driver.get("driver-datasource-class-name").asString() : null);
                driverVO.setXaDatasourceClassName(driver.get("driver-xa-datasource-class-name").isDefined() ? driver.get("driver-xa-datasource-class-name").asString() : null);
                driverVO.setClassName(driver.get("driver-class-name").isDefined() ? driver.get("driver-class-name").asString() : null);
                driverVO.setMajorVersion(driver.get("driver-major-version").isDefined() ? driver.get("driver-major-version").asInt() : 0);
                driverVO.setMinorVersion(driver.get("driver-minor-version").isDefined() ? driver.get("driver-minor-version").asInt() : 0);
                driverVO.setJdbcCompliant(driver.get("jdbc-compliant").isDefined() ? driver.get("jdbc-compliant").asBoolean() : false);
                driverVOList.add(driverVO);
            }
        }
        return driverVOList;
    }

    /**
     * One recursive read of the security subsystem. Returns null when no security-domain child is
     * defined. Missing password or username options become "".
     */
    public List<SecurityDomainVO> getSecurityDomains() throws CliException {
        List<SecurityDomainVO> securityDomainVOList = null;

        final ModelNode request = new ModelNode();
        request.get("operation").set(READ_RESOURCE_OPERATION);
        request.get(RECURSIVE).set(true);
        request.get("address").add(SUBSYSTEM, "security");
        final ModelNode response = execute(request);
        final ModelNode securityDomains = response.get("security-domain");
        if (securityDomains.isDefined()) {
            securityDomainVOList = new ArrayList<>();
            for (final ModelNode security : securityDomains.asList()) {
                final SecurityDomainVO securityDomainVO = new SecurityDomainVO();
                securityDomainVO.setName(security.asProperty().getName());
                final ModelNode dataValues = security.asProperty().getValue();
                securityDomainVO.setCacheType(dataValues.get("cache-type").asString());

                final ModelNode authentication = dataValues.get("authentication");
                if (authentication.isDefined()) {
                    // The authentication node is read as a single property, whose name is the
                    // authentication type, for example classic.
                    final ModelNode authDataValues = authentication.asProperty().getValue();
                    final ModelNode loginModule = authDataValues.get("login-modules");
                    if (loginModule.isDefined()) {
                        // Only the first login module is read; any later modules are ignored.
                        final ModelNode lModule = loginModule.asList().get(0);
                        securityDomainVO.setLoginModule(lModule.get("code").asString());
                        securityDomainVO.setFlag(lModule.get("flag").asString());
                        final ModelNode moduleOptions = lModule.get("module-options");
                        if (moduleOptions.isDefined()) {
                            // Each option is a property whose name selects the VO field to fill.
                            for (ModelNode option : moduleOptions.asList()) {
                                if (option.isDefined()) {
                                    switch (option.asProperty().getName()) {
                                        case "password":
                                            securityDomainVO.setPassword(option.get("password").isDefined() ? option.get("password").asString() : "");
                                            break;
                                        case "username":
                                            securityDomainVO.setUsername(option.get("username").isDefined() ? option.get("username").asString() : "");
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
                securityDomainVOList.add(securityDomainVO);
            }
        }
        return securityDomainVOList;
    }

    /**
     * Case-insensitive lookup; for example, "exampleds" finds "ExampleDS". Returns null when
     * nothing matches, and datasourceName must be non-null.
     */
    public DatasourceVO getDatasource(String datasourceName) throws CliException {
        final List<DatasourceVO> datasources = this.getDatasources();
        final String lowerDatasourceName = datasourceName.toLowerCase();
        for (DatasourceVO ds : datasources) {
            if (ds.getDatasourceName().toLowerCase().equals(lowerDatasourceName)) {
                return ds;
            }
        }
        return null;
    }

    /**
     * One recursive read of the datasources subsystem. Returns null when no data-source child is
     * defined. Missing pool sizes become 0, the same value that createDatasource treats as unset.
     */
    public List<DatasourceVO> getDatasources() throws CliException {
        List<DatasourceVO> datasourceVOList = null;
        final ModelNode request = new ModelNode();
        request.get("operation").set(READ_RESOURCE_OPERATION);
        request.get(RECURSIVE).set(true);
        request.get("address").add(SUBSYSTEM, "datasources");
        final ModelNode response = execute(request);
        final ModelNode datasources = response.get("data-source");
        if (datasources.isDefined()) {
            datasourceVOList = new ArrayList<>();
            for (final ModelNode dataSource : datasources.asList()) {
                DatasourceVO datasourceVO = new DatasourceVO();
                datasourceVO.setDatasourceName(dataSource.asProperty().getName());
                final ModelNode dataValues = dataSource.asProperty().getValue();
                datasourceVO.setConnectionUrl(dataValues.get("connection-url").asString());
                datasourceVO.setDriverClass(dataValues.get("driver-class").asString());
                datasourceVO.setDriverName(dataValues.get("driver-name").asString());
                datasourceVO.setJndiName(dataValues.get("jndi-name").asString());
                // user-name and password are null for a datasource that authenticates through a
                // security domain.
                datasourceVO.setUserName(dataValues.get("user-name").isDefined() ? dataValues.get("user-name").asString() : null);
                datasourceVO.setPassword(dataValues.get("password").isDefined() ? dataValues.get("password").asString() : null);
                datasourceVO.setSecurityDomain(dataValues.get("security-domain").isDefined() ? dataValues.get("security-domain").asString() : null);
                // useSecurityDomain is derived rather than read: it is true exactly when
                // security-domain is defined.
                datasourceVO.setUseSecurityDomain(datasourceVO.getSecurityDomain() != null);
                datasourceVO.setMinPoolSize(dataValues.get("min-pool-size").isDefined() ? dataValues.get("min-pool-size").asInt() : 0);
                datasourceVO.setMaxPoolSize(dataValues.get("max-pool-size").isDefined() ? dataValues.get("max-pool-size").asInt() : 0);
                datasourceVO.setTransactionIsolation(dataValues.get("transaction-isolation").isDefined() ? dataValues.get("transaction-isolation").asString() : null);
                datasourceVO.setUseJta(dataValues.get("jta").asBoolean());
                datasourceVO.setUseCcm(dataValues.get("use-ccm").asBoolean());
                datasourceVO.setPrefill(dataValues.get("pool-prefill").isDefined() ? dataValues.get("pool-prefill").asBoolean() : false);
                datasourceVO.setCheckValidConnectionSql(dataValues.get("check-valid-connection-sql").isDefined() ? dataValues.get("check-valid-connection-sql").asString() : null);
                datasourceVO.setEnabled(dataValues.get("enabled").isDefined() ? dataValues.get("enabled").asBoolean() : false);
                datasourceVOList.add(datasourceVO);
            }
        }
        return datasourceVOList;
    }

    public String checkDeploymentStatus(String deployName) {

        return null;
    }

    /**
     * Solicita o status do servidor. O parâmetro serverPath não é utilizado.
     */
    public String getServerState(final String serverPath) throws CliException {
        final ModelNode op = new ModelNode();
        op.get("operation").set(READ_ATTRIBUTE_OPERATION);
        op.get(NAME).set("server-state");
        return execute(op).asString();
    }

    /**
     * Solicita o status do servidor.
     */
    public String getServerState() throws CliException {
        // With no address set, read-attribute reads server-state at the root, for example
        // "running" or "reload-required".
        final ModelNode op = new ModelNode();
        op.get("operation").set(READ_ATTRIBUTE_OPERATION);
        op.get(NAME).set("server-state");
        return execute(op).asString();
    }

    /**
     * A non-recursive root read supplies the release fields, and getServerState costs a second
     * request. running is set to true because reaching this line means the first request
     * succeeded; otherwise execute would have thrown.
     */
    public JBossVO getServerInfo() throws CliException {
        final ModelNode op = new ModelNode();
        op.get("operation").set(READ_RESOURCE_OPERATION);
        final ModelNode result = this.execute(op);
        final JBossVO jBossVO = new JBossVO();
        jBossVO.setRunning(true);
        jBossVO.setServerState(this.getServerState());
        jBossVO.setReleaseCodename(result.get("release-codename").asString());
        jBossVO.setReleaseVersion(result.get("release-version").asString());
        return jBossVO;
    }

    /**
     * Exact, case-sensitive match over the names from read-children-names.
     */
    public boolean checkIfDeploymentExists(String deploymentName) throws CliException {
        final Set<String> deploymentNames = this.getDeploymentNames();
        for (String n : deploymentNames) {
            if (n.equals(deploymentName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the whole model recursively from the root, which is a large response. getWebUri calls
     * it at most once per instance.
     */
    private void readRootNode() throws CliException {
        this.rootNode = this.readResource(new ModelNode());
    }

    /**
     * Recursive read-resource at any address: an empty node reads the root, while
     * createDeploymentAddress yields a single deployment.
     */
    private ModelNode readResource(ModelNode address) throws CliException {
        ModelNode operation = new ModelNode();
        operation.get("operation").set(READ_RESOURCE_OPERATION);
        operation.get(RECURSIVE).set("true");
        operation.get("address").set(address);
        return this.execute(operation);
    }

    /**
     * Resolves the HTTP URI lazily. It reads the root model once, takes the socket-binding name of
     * the web subsystem's http connector, and resolves it through getBinding. The result is cached
     * in webUri.
     */
    public URI getWebUri() throws CliException {
        if (this.webUri == null) {
            if (this.rootNode == null) {
                this.readRootNode();
            }
            String socketBinding = rootNode.get(SUBSYSTEM).get("web").get("connector").get("http").get("socket-binding").asString();
            this.webUri = this.getBinding("http", socketBinding);
        }
        return this.webUri;
    }

    private URI getBinding(String protocol, String socketBinding) throws CliException {
        String ip;
        int port;
        // The first key in the model's order decides the group, and rootNode must already be
        // loaded.
        String socketBindingGroupName = rootNode.get("socket-binding-group").keys().iterator().next();
        ModelNode operation = new ModelNode();
        operation.get("address").get("socket-binding-group").set(socketBindingGroupName);
        operation.get("address").get("socket-binding").set(socketBinding);
        operation.get("operation").set(READ_ATTRIBUTE_OPERATION);
        operation.get(NAME).set("bound-address");
        ip = this.execute(operation).asString();
        // remove o identificador de zona de enderecos IPv6
        if (ip.contains(":")) {
            if (ip.contains("%")) {
                String[] toks = ip.split("%");
                ip = toks[0];
            }
        }
        operation = new ModelNode();
        operation.get("address").get("socket-binding-group").set(socketBindingGroupName);
        operation.get("address").get("socket-binding").set(socketBinding);
        operation.get("operation").set(READ_ATTRIBUTE_OPERATION);
        operation.get(NAME).set("bound-port");
        // An undefined port raises IllegalStateException, with the group and binding names in the
        // message.
        port = defined(this.execute(operation), socketBindingGroupName + " -> " + socketBinding + " -> bound-port is undefined").asInt();
        return URI.create(protocol + "://" + ip + ":" + port);
    }

    /**
     * Returns the node unchanged when it is defined, so a check and a read can share one
     * expression.
     */
    private static ModelNode defined(ModelNode node, String message) {
        if (!node.isDefined()) {
            throw new IllegalStateException(message);
        }
        return node;
    }

    /**
     * Verifica se o deploy é um pacote enterprise archive(ear)
     *
     * @param deploymentName nome do deploy
     * @return true - caso seja um ear
     */
    private boolean isEnterpriseArchive(final String deploymentName) {
        return deploymentName.endsWith(POSTFIX_EAR);
    }

    /**
     * Verifica se o deploy é um pacote web archive(war)
     *
     * @param deploymentName nome do deploy
     * @return true - caso seja um war
     */
    private boolean isWebArchive(final String deploymentName) {
        return deploymentName.endsWith(POSTFIX_WEB);
    }

    /**
     * Percorre todos os subdeployments de um enterprise archive
     *
     * @param deploymentNode nó do deployment
     * @return nomes dos contextos dos pacotes web filhos deste ear
     */
    private List<String> extractEnterpriseArchiveContext(final ModelNode deploymentNode) {
        // For example, an ear with web.war and ejb.jar yields only the context root of web.war. An
        // ear without subdeployments gives an empty list.
        final List<String> contexts = new ArrayList<>();
        if (deploymentNode.hasDefined(SUBDEPLOYMENT)) {
            for (ModelNode subdeployment : deploymentNode.get(SUBDEPLOYMENT).asList()) {
                // Each subdeployment entry is keyed by its own name, and that key leads to its
                // model.
                final String deploymentName = subdeployment.keys().iterator().next();
                if (isWebArchive(deploymentName)) {
                    contexts.addAll(extractWebArchiveContext(subdeployment.get(deploymentName)));
                }
            }
        }
        return contexts;
    }

    /**
     * Percorrer todos os contextos de um war
     *
     * @param deploymentNode nó do deployment
     * @return nomes dos contextos do pacote web
     */
    private List<String> extractWebArchiveContext(final ModelNode deploymentNode) {
        // Returns at most one context root, and an empty list when the web subsystem or the
        // context-root is absent.
        final List<String> contextsNames = new ArrayList<>();
        if (deploymentNode.hasDefined(SUBSYSTEM)) {
            final ModelNode subsystem = deploymentNode.get(SUBSYSTEM);
            if (subsystem.hasDefined(WEB)) {
                final ModelNode webSubSystem = subsystem.get(WEB);
                if (webSubSystem.isDefined() && webSubSystem.hasDefined("context-root")) {
                    contextsNames.add(webSubSystem.get("context-root").asString());
                }
            }
        }
        return contextsNames;
    }

    /**
     * Retorna o endereço de um deployment
     *
     * @param deploymentName nome do deployment
     * @return endereço do deployment
     */
    private ModelNode createDeploymentAddress(String deploymentName) {
        // Builds an address with a single pair, deployment=name, in the form that readResource
        // expects.
        final ModelNode address = new ModelNode();
        address.add("deployment", deploymentName);
        return address;
    }

    /**
     * One recursive runtime read of the platform memory MBean. A section missing from the response
     * leaves its HeapVO as newly constructed.
     */
    public MemoriaVO getJvmDetails() throws CliException {
        final MemoriaVO memoriaVO = new MemoriaVO();
        HeapVO heapVO = new HeapVO();
        final ModelNode request = new ModelNode();
        request.get("operation").set(READ_RESOURCE_OPERATION);
        request.get(RECURSIVE).set(true);
        request.get(INCLUDE_RUNTIME).set(true);
        request.get("address").add("core-service", "platform-mbean");
        request.get("address").add("type", "memory");
        final ModelNode response = execute(request);
        final ModelNode heap = response.get("heap-memory-usage");
        if (heap.isDefined()) {

            heapVO.setInit(heap.get("init").asLong());
            heapVO.setCommitted(heap.get("committed").asLong());
            heapVO.setMax(heap.get("max").asLong());
            heapVO.setUsed(heap.get("used").asLong());
        }
        memoriaVO.setHeapMemoryUsage(heapVO);

        final ModelNode nonHeap = response.get("non-heap-memory-usage");
        if (nonHeap.isDefined()) {
            // Only when non-heap is defined is a fresh object made. Otherwise heapVO still refers
            // to the heap object, and both usages point to the same HeapVO.
            heapVO = new HeapVO();
            heapVO.setInit(nonHeap.get("init").asLong());
            heapVO.setCommitted(nonHeap.get("committed").asLong());
            heapVO.setMax(nonHeap.get("max").asLong());
            heapVO.setUsed(nonHeap.get("used").asLong());
        }
        memoriaVO.setNonHeapMemoryUsage(heapVO);
        return memoriaVO;
    }

    /**
     * One recursive read lists the datasources, then each datasource needs its own runtime read of
     * statistics=pool, so n datasources cost n+1 requests. Returns null when no data-source child
     * is defined.
     */
    public List<PoolStatisticsVO> getPoolStatistics() throws CliException {
        List<PoolStatisticsVO> poolStatisticsVOList = null;
        final ModelNode request = new ModelNode();
        request.get("operation").set(READ_RESOURCE_OPERATION);
        request.get(RECURSIVE).set(true);
        request.get("address").add(SUBSYSTEM, "datasources");
        final ModelNode response = execute(request);
        final ModelNode datasources = response.get("data-source");
        if (datasources.isDefined()) {
            poolStatisticsVOList = new ArrayList<>();
            for (final ModelNode dataSource : datasources.asList()) {
                PoolStatisticsVO poolStatisticsVO = new PoolStatisticsVO();
                poolStatisticsVO.setDatasourceName(dataSource.asProperty().getName());
                final ModelNode op = new ModelNode();
                op.get("operation").set(READ_RESOURCE_OPERATION);
                // include-runtime is needed because the pool counters are runtime values rather
                // than configuration.
                op.get(INCLUDE_RUNTIME).set(true);
                final ModelNode address = op.get("address");
                address.add(SUBSYSTEM, "datasources");
                address.add("data-source", poolStatisticsVO.getDatasourceName());
                address.add("statistics", "pool");
                final ModelNode returnVal = execute(op);
                poolStatisticsVO.setActiveCount(returnVal.get("ActiveCount").asInt());
                poolStatisticsVO.setAvailableCount(returnVal.get("AvailableCount").asInt());
                poolStatisticsVO.setAverageBlockingTime(returnVal.get("AverageBlockingTime").asLong());
                poolStatisticsVO.setAverageCreationTime(returnVal.get("AverageCreationTime").asLong());
                poolStatisticsVO.setCreatedCount(returnVal.get("CreatedCount").asInt());
                poolStatisticsVO.setDestroyedCount(returnVal.get("DestroyedCount").asInt());
                poolStatisticsVO.setMaxCreationTime(returnVal.get("MaxCreationTime").asLong());
                poolStatisticsVO.setMaxUsedCount(returnVal.get("MaxUsedCount").asInt());
                poolStatisticsVO.setMaxWaitTime(returnVal.get("MaxWaitTime").asLong());
                poolStatisticsVO.setTimedOut(returnVal.get("TimedOut").asInt());
                poolStatisticsVO.setTotalBlockingTime(returnVal.get("TotalBlockingTime").asLong());
                poolStatisticsVO.setTotalCreationTime(returnVal.get("TotalCreationTime").asLong());
                poolStatisticsVOList.add(poolStatisticsVO);
            }
        }
        return poolStatisticsVOList;
    }

    /**
     * Retorna os nomes de todos os context de um war ou ear
     *
     * @param deploymentName nome do deployment
     * @return nome dos contextos
     */
    public List<String> getContextsNames(String deploymentName) throws CliException {
        // Reads the deployment recursively and picks the extraction by name suffix. Returns null
        // for any other suffix, even though the read has already been made.
        List<String> contexts = null;
        final ModelNode deploymentNode = this.readResource(this.createDeploymentAddress(deploymentName));
        if (this.isWebArchive(deploymentName)) {
            contexts = this.extractWebArchiveContext(deploymentNode);
        } else if (this.isEnterpriseArchive(deploymentName)) {
            contexts = this.extractEnterpriseArchiveContext(deploymentNode);
        }
        return contexts;
    }

    private ModelNode execute(final ModelNode op) throws CliException {
        // Wraps the request into an Operation without attachments, so every ModelNode request goes
        // through the single overload below.
        return this.execute(OperationBuilder.create(op).build());
    }

    /**
     * Sends the operation synchronously over the shared client. Any exception becomes a
     * CliException; when its message contains "timed out", in any case, the exception also carries
     * a message asking the user to check the server, IP, port and firewall.
     */
    private ModelNode execute(final Operation op) throws CliException {
        ModelNode result;
        try {
            result = this.client.execute(op);
        } catch (Exception e) {
            if (e.getMessage() != null && e.getMessage().toLowerCase().contains("timed out")) {
                throw new CliException(e.getMessage(), "O Servidor Não Respondeu. Verifique o Estado do JBoss, o IP, a Porta e o Firewall.", e);
            } else {
                throw new CliException(e);
            }
        }
        // On a success outcome, returns the result child, which may be undefined for operations
        // that return nothing.
        if (result.hasDefined("outcome") && "success".equals(result.get("outcome").asString())) {
            return result.get("result");
        } else if (result.asString().toLowerCase().contains("duplicate")) {
            return result.get("result");
        } else {
            logger.error(result);
            // Any other failure is logged, and its failure-description text becomes the exception
            // message.
            throw new CliException(result.get("failure-description").toString());
        }
    }

    /**
     * Returns the live list, so callers may read or clear it. Nothing in this class clears it, so
     * errors from earlier operations on the same instance stay in the list.
     */
    public Collection<Throwable> getErrors() {
        if (this.errors == null) {
            this.errors = new ArrayList<>();
        }
        return this.errors;
    }

    /**
     * Encrypts the secret with Blowfish in the provider's default mode and padding. The key is
     * made from the fixed text's bytes, and both strings are converted with the platform's default
     * charset. Used on security-domain passwords before they are written into module options.
     */
    private static String encode(final String secret) throws CliException {
        byte[] kbytes = "jaas is the way".getBytes();
        SecretKeySpec key = new SecretKeySpec(kbytes, "Blowfish");
        try {
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encoding = cipher.doFinal(secret.getBytes());
            // The ciphertext is read as a signed two's-complement number, so the hex text starts
            // with '-' when the first byte's high bit is set, and leading zero bytes do not appear
            // in it.
            BigInteger n = new BigInteger(encoding);
            return n.toString(16);
        } catch (NoSuchPaddingException | NoSuchAlgorithmException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
            throw new CliException(e);
        }
    }

    @Override
    public void close() {
        // Releases the shared client. Deployment managers created from it depend on it, so no
        // operation on this object should follow.
        StreamUtils.safeClose(this.client);
    }
}
