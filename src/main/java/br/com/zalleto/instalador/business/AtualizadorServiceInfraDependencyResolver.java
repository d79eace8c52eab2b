/*
 * Plugs the datasource name "AtualizadorDS" into SiaServiceInfraDependencyResolverBasic and passes
 * the given Params straight to its constructor.
 */
package br.com.zalleto.instalador.business;

import br.com.zalleto.instalador.model.Params;

public class AtualizadorServiceInfraDependencyResolver extends SiaServiceInfraDependencyResolverBasic {

	public AtualizadorServiceInfraDependencyResolver(final Params params) {
		super(params);
	}

	@Override
	protected String getDatasourceName() {
		return "AtualizadorDS";
	}
}
