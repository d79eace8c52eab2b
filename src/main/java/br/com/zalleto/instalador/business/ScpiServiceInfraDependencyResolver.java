/*
 * Gives SiaServiceInfraDependencyResolverBasic the datasource name "ScpiDS" and forwards the given
 * Params to its constructor.
 */
package br.com.zalleto.instalador.business;

import br.com.zalleto.instalador.model.Params;

public class ScpiServiceInfraDependencyResolver extends SiaServiceInfraDependencyResolverBasic {

	public ScpiServiceInfraDependencyResolver(final Params params) {
		super(params);
	}

	@Override
	protected String getDatasourceName() {
		return "ScpiDS";
	}
}
