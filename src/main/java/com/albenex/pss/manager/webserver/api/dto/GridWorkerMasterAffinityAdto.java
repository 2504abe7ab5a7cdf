package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.GridMaster;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class GridWorkerMasterAffinityAdto
{
	public long masterId;
	public String masterName;
	public boolean affinity;
	public boolean active;

	/**
	 * Gives one entry per master in allMasters order. The contains check relies on GridMaster
	 * equality, and active is true only for the master whose id matches myMasterId.
	 */
	public static List<GridWorkerMasterAffinityAdto> generate(List<GridMaster> allMasters,
			Set<GridMaster> affinityMasters, long myMasterId)
	{
		ArrayList<GridWorkerMasterAffinityAdto> adtos = new ArrayList<>();

		for (GridMaster master : allMasters)
		{
			GridWorkerMasterAffinityAdto adto = new GridWorkerMasterAffinityAdto();
			adto.masterId = master.getId();
			adto.masterName = master.getName();
			adto.affinity = affinityMasters.contains(master);
			adto.active = myMasterId == master.getId();
			adtos.add(adto);
		}

		return adtos;
	}
}
