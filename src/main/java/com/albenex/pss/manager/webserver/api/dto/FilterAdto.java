/*
 * A marker interface with no methods; implementers only gain Serializable.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.io.Serializable;

public interface FilterAdto extends Serializable {
}
