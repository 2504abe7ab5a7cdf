package com.albenex.pss.manager.logic.authentication.saml;

/**
 * Builds SAML Service Provider metadata XML documents.
 * <p>
 * This builder generates standard SAML 2.0 metadata that can be consumed by Identity Providers
 * during trust establishment. The metadata is generated dynamically based on realm configuration.
 *
 */
public class SamlMetadataBuilder {

    /**
     * Advertises only an HTTP-POST ACS endpoint and requires signed assertions; the two
     * placeholders are entity id then ACS URL.
     */
    private static final String METADATA_TEMPLATE = """
            <?xml version="1.0" encoding="UTF-8"?>
                <md:EntityDescriptor xmlns:md="urn:oasis:names:tc:SAML:2.0:metadata"
                                     entityID="%s">
                  <md:SPSSODescriptor AuthnRequestsSigned="false"
                                      WantAssertionsSigned="true"
                                      protocolSupportEnumeration="urn:oasis:names:tc:SAML:2.0:protocol">
                    <md:AssertionConsumerService Binding="urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST"
                                                 Location="%s"
                                                 index="0"/>
                  </md:SPSSODescriptor>
                </md:EntityDescriptor>
            """;

    private final SamlPropertyProvider samlPropertyProvider;

    /**
     * Creates a new SAML metadata builder.
     *
     * @param samlPropertyProvider the provider for SAML property resolution
     */
    public SamlMetadataBuilder(SamlPropertyProvider samlPropertyProvider) {
        this.samlPropertyProvider = samlPropertyProvider;
    }

    /**
     * Generates the SAML Service Provider metadata XML for the specified realm.
     * <p>
     * The generated metadata includes:
     * <ul>
     * <li>Entity ID for service provider identification</li>
     * <li>Assertion Consumer Service endpoint for receiving SAML responses</li>
     * <li>Standard SAML 2.0 protocol support declarations</li>
     * </ul>
     *
     * @param realmId the realm identifier for which to generate metadata
     * @return the SAML Service Provider metadata as XML string
     */
    public String build(String realmId) {
        SamlRealmProperties samlProperties = samlPropertyProvider.get(realmId);
        // Values are inserted without XML escaping, so they must not contain markup characters.
        return METADATA_TEMPLATE.formatted(samlProperties.entityId(), samlProperties.acsUrl());
    }
}
