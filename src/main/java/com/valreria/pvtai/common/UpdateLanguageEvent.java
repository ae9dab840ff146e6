package com.valreria.pvtai.common;

/**
 * Posted on the EventBus when the user has chosen another language.
 */
public class UpdateLanguageEvent {
}
