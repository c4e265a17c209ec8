package com.branovia.utils.httpclient.entities;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;
import lombok.experimental.Accessors;

// Credentials and how to send them; a null scheme answers challenges only.
@Data
@Accessors(chain = true)
public class HttpClientAuthentication {
    private String userName;
    private String password;
    private AuthenticationScheme scheme;

    public boolean hasCredentials() {
        return StringUtils.isNotBlank(userName);
    }
}
