/*
 * A suspending wrapper that passes straight through to the repository's demo seeding.
 */
package com.zenveria.cobroflow

suspend fun seedDemoData(repo: Repo) {
    repo.seedDemo()
}
