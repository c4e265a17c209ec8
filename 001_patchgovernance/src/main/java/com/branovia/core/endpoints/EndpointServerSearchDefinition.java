/*
 * Registers the endpoint server properties the query engine accepts as filters, mapping each field
 * name used in queries to an entity path and a type.
 */
package com.branovia.core.endpoints;

import com.branovia.model.EndpointServer;
import com.branovia.model.shared.VLinkState;
import com.branovia.model.shared.VLinkStatus;
import com.branovia.queryengine.searchdef.EntitySearchDefBuilder;
import com.branovia.queryengine.searchdef.EntitySearchDefinition;

import org.springframework.stereotype.Component;

/** What endpoint server queries can filter on: id, names, agent state and the endpoint attributes. */
@Component
public class EndpointServerSearchDefinition implements EntitySearchDefinition<EndpointServer> {

    @Override
    public void define(EntitySearchDefBuilder builder) {
        // The first argument is the name queries use and the second is the entity property path.
        // Dotted paths such as attributes.value and tags.name reach into associated collections,
        // and the enum fields take VLinkState and VLinkStatus constants.
        builder.addLongField("id", "id")
                .addStringField("name", "name")
                .addStringField("hostname", "hostName")
                .addStringField("dnsname", "dnsName")
                .addEnumField("vlinkState", "vlinkState", VLinkState.class)
                .addEnumField("vlinkStatus", "vlinkStatus", VLinkStatus.class)
                .addStringField("attName", "attributes.name")
                .addStringField("attValue", "attributes.value")
                .addStringField("tagName", "tags.name");
    }
}
