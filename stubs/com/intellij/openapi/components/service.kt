// Stands in for the host platform's service lookup: one instance per project and class, made with the class's (Project) constructor.
package com.intellij.openapi.components

import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

private val services = ConcurrentHashMap<Pair<Project, Class<*>>, Any>()

inline fun <reified T : Any> Project.service(): T = projectService(this, T::class.java)

fun <T : Any> projectService(project: Project, c: Class<T>): T =
  c.cast(services.computeIfAbsent(project to c) { c.getDeclaredConstructor(Project::class.java).apply { isAccessible = true }.newInstance(project) })
