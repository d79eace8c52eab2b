/*
 * Plugs the datasource name "SincronizadorDS" into SiaServiceInfraDependencyResolverBasic and
 * passes the given Params straight to its constructor.
 */
package br.com.zalleto.instalador.business;

import br.com.zalleto.instalador.model.Params;

public class SincronizadorServiceInfraDependencyResolver extends SiaServiceInfraDependencyResolverBasic {

	public SincronizadorServiceInfraDependencyResolver(final Params params) {
		super(params);
	}

	@Override
	protected String getDatasourceName() {
		return "SincronizadorDS";
	}
}
