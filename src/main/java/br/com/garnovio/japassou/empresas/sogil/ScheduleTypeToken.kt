/*
 * Captures the nullable Schedule type for Gson generic deserialization.
 */
package br.com.garnovio.japassou.empresas.sogil

import br.com.garnovio.japassou.models.backend.Schedule

import com.google.gson.reflect.TypeToken

class ScheduleTypeToken : TypeToken<Schedule?>()
