package com.branovia.core.users.dtos;

import lombok.Data;
import lombok.experimental.Accessors;

/** Name and e-mail of a user, as shown next to what the user created. */
@Data
@Accessors(chain = true)
public class SimpleUserDto {

    private String firstName;

    private String lastName;

    private String email;
}
