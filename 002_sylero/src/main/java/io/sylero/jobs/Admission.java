/*
 * Bundles one stage row with its job map and a prepared flag.
 */
package io.sylero.jobs;

import java.util.Map;

record Admission(JobModels.StageRow stage, Map<String, Object> job, boolean prepared) {}
