package com.albenex.pss.manager.logic.evidence.dto;

/**
 * Web API JSON patching the tags of a media file: enumerated tags (tag list fields, by tag value
 * ids) and textual tags (text list fields, by text values), each as lists to add and to remove.
 * A part that is null is left alone.
 */
public class PatchAssetAdto {
    public PatchCollectionAdto<EnumeratedTagPatchAdto> enumeratedTags;
    public PatchCollectionAdto<TextualTagPatchAdto> textualTags;

    public PatchAssetAdto() {
    }
}
