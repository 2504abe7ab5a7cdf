/*
 * Creates a new RemoteCsrSigningHandler on each call from the shared Logic. It takes the client
 * from Logic, wraps Logic in a fresh database context provider each time, and uses whatever chain
 * importer the caller supplies.
 */
package com.albenex.pss.manager.logic.certificates.signing;

import com.albenex.pss.manager.logic.certificates.CertificateChainImporter;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.repositories.PssDatabaseContextProviderImpl;

public class RemoteCsrSigningHandlerFactory {

    private final Logic logic;

	public RemoteCsrSigningHandlerFactory(Logic logic) {
		this.logic = logic;
	}

	public RemoteCsrSigningHandler get(CertificateChainImporter certificateChainImporter){
		return new RemoteCsrSigningHandler(
				logic.getVdsClient(), 
				new PssDatabaseContextProviderImpl(logic),
				certificateChainImporter
				);
	}
}
