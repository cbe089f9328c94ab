package com.telvelix.model;

import javax.persistence.Entity;

/**
 * A loan or salary advance paid to an employee.
 */
@Entity
public class SalaryAdvanceTransaction extends PosTransaction {
}
