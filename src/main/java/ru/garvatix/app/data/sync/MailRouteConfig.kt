/*
 * Holds one route's credentials, folder and labels; archiveFolder defaults from the folder.
 */
package ru.garvatix.app.data.sync

data class MailRouteConfig(
    val routeId: String,
    val companyName: String,
    val groupTitle: String,
    val topicTitle: String,
    val username: String,
    val password: String,
    val folder: String,
    val archiveFolder: String = defaultArchiveFolder(folder)
)
