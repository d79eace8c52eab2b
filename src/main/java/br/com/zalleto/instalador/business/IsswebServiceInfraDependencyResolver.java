/*
 * Supplies "IsswebDS" as the datasource name to SiaServiceInfraDependencyResolverBasic and
 * forwards the Params to it unchanged.
 */
package br.com.zalleto.instalador.business;

import br.com.zalleto.instalador.model.Params;

public class IsswebServiceInfraDependencyResolver extends SiaServiceInfraDependencyResolverBasic {

	public IsswebServiceInfraDependencyResolver(final Params params) {
		super(params);
	}

	@Override
	protected String getDatasourceName() {
		return "IsswebDS";
	}
}
