package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.GridCore;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class GridWorkerCoreAffinityAdto
{
	public long masterId;
	public String masterName;
	public boolean affinity;
	public boolean active;

	/**
	 * Gives one entry per master in allMasters order. The contains check relies on GridCore
	 * equality, and active is true only for the master whose id matches myMasterId.
	 */
	public static List<GridWorkerCoreAffinityAdto> generate(List<GridCore> allMasters,
			Set<GridCore> affinityMasters, long myMasterId)
	{
		ArrayList<GridWorkerCoreAffinityAdto> adtos = new ArrayList<>();

		for (GridCore master : allMasters)
		{
			GridWorkerCoreAffinityAdto adto = new GridWorkerCoreAffinityAdto();
			adto.masterId = master.getId();
			adto.masterName = master.getName();
			adto.affinity = affinityMasters.contains(master);
			adto.active = myMasterId == master.getId();
			adtos.add(adto);
		}

		return adtos;
	}
}
