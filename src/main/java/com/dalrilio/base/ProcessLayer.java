package com.dalrilio.base;

/**
 * Layer Base para Procesar Shopify
 *
 */
public abstract class ProcessLayer {
}
