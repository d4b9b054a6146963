package no_org.com.emailchat.models

enum class CreatorPlan { NONE }
