/*
 * Holds the outcome of a grid master validation: success() starts valid, and recording a warning
 * makes it invalid.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class GridMasterValidationResultAdto
{
	public boolean valid;
	public ErrorAdto warning;

	public void setWarning(String errorKey, String... errorArgs)
	{
		// Only the first warning is kept and later calls do nothing, so valid stays false once
		// set; with no arguments, errorArgs stays unset.
		if (warning == null)
		{
			valid = false;
			warning = new ErrorAdto();
			warning.errorKey = errorKey;
			if (errorArgs != null && errorArgs.length > 0)
			{
				warning.errorArgs = errorArgs;
			}
		}
	}

	public static GridMasterValidationResultAdto success()
	{
		GridMasterValidationResultAdto adto = new GridMasterValidationResultAdto();
		adto.valid = true;
		return adto;
	}
}
