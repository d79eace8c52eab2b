/*
 * Plugs the datasource name "ServicosWebDS" into SiaServiceInfraDependencyResolverBasic and passes
 * the given Params straight to its constructor.
 */
package br.com.zalleto.instalador.business;

import br.com.zalleto.instalador.model.Params;

public class ServicosWebServiceInfraDependencyResolver extends SiaServiceInfraDependencyResolverBasic {

	public ServicosWebServiceInfraDependencyResolver(final Params params) {
		super(params);
	}

	@Override
	protected String getDatasourceName() {
		return "ServicosWebDS";
	}
}
