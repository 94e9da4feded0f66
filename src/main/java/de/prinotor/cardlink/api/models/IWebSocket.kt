package de.prinotor.cardlink.api.models

/**
 * Marks the models that travel over the CardLink WebSocket.
 */
interface IWebSocket
