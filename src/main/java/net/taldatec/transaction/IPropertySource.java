package net.taldatec.transaction;

/**
 * Eigenschaften des Servers (Servlet oder JSON Responder), die einer Transaktion gereicht werden
 */
public interface IPropertySource {
}
