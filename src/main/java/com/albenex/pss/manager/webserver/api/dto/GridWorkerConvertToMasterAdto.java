/*
 * Two flags for converting a grid worker into a master: whether to convert, and whether it becomes
 * primary.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class GridWorkerConvertToMasterAdto
{
	public boolean convert;
	public boolean primary;
}
