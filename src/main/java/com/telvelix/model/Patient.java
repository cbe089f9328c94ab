package com.telvelix.model;

import javax.persistence.Entity;

/**
 * A customer registered as a patient: name, birth date and age are the customer's.
 */
@Entity
public class Patient extends Customer {
}
