/*
 * Kind of upgrade asked of SAM, sent by its name as the upgradeType parameter.
 */
package com.rennero.upgrader.models;

public enum UpgradeType {
	COMPATIBLE
}
