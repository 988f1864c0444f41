/*
 * Holds the main site address for the Vianova company.
 */
package br.com.garnovio.japassou.empresas.vianova.models

class Url
{
	val main = "https://vianovasr.blogspot.com"
}
