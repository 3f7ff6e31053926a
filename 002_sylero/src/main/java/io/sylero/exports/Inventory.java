/*
 * Pairs an export manifest with its remote content entries.
 */
package io.sylero.exports;

import java.util.List;

record Inventory(ExportModels.Manifest manifest, List<ExportModels.Content> remote) { }
