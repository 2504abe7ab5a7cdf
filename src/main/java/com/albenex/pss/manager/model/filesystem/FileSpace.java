package com.albenex.pss.manager.model.filesystem;

/** SKELETON */
public class FileSpace {
}
