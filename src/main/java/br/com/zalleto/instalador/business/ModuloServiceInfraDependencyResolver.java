package br.com.zalleto.instalador.business;

import br.com.zalleto.instalador.util.cli.JBossCli;

/**
 * Prepara no JBoss o que o modulo precisa antes do deploy.
 */
public interface ModuloServiceInfraDependencyResolver {

	void resolve(JBossCli cli) throws Exception;
}
