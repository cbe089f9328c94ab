package com.telvelix.model;

import javax.persistence.Entity;

/**
 * The shop's settings row as the online-order plug-ins name it; the fields are in {@link Store}.
 */
@Entity
public class Restaurant extends Store {
}
