package com.telvelix.model;

/**
 * Side of a ledger row. The type number is the sign its amount takes in a balance: debit +1, credit -1.
 */
public enum DirectionType {
	DEBIT(1), CREDIT(-1);

	private final int typeNo;

	private DirectionType(int typeNo) {
		this.typeNo = typeNo;
	}

	public int getTypeNo() {
		return typeNo;
	}

	public static DirectionType getByTypeNo(Integer typeNo) {
		for (DirectionType type : values()) {
			// A null number, or any number other than 1 and -1, gives null.
			if (typeNo != null && type.typeNo == typeNo) {
				return type;
			}
		}
		return null;
	}
}
