package com.evtero.notas.kan;

/**
 * Details of the store purchase that License can hold (getPurchaseInfo/setPurchaseInfo).
 * Nothing in the app reads or fills it.
 */
public class PurchaseInfoGPlay {
}
