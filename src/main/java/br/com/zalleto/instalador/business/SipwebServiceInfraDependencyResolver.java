/*
 * Supplies "SipwebDS" as the datasource name to SiaServiceInfraDependencyResolverBasic and
 * forwards the Params to it unchanged.
 */
package br.com.zalleto.instalador.business;

import br.com.zalleto.instalador.model.Params;

public class SipwebServiceInfraDependencyResolver extends SiaServiceInfraDependencyResolverBasic {

	public SipwebServiceInfraDependencyResolver(final Params params) {
		super(params);
	}

	@Override
	protected String getDatasourceName() {
		return "SipwebDS";
	}
}
